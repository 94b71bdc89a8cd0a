/** Stand-in for QuickReturn's QuickReturnViewType: which views return on scroll. */
package com.etiennelawlor.quickreturn.library.enums;

public enum QuickReturnViewType {
    HEADER,
    BOTH
}
