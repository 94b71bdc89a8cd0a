/*
 * Builds the screen that puts a photo on the market, either uploading a new local image or editing
 * the market details of an existing feed item. The views are bound in onViewCreated, so set() must
 * come after it because setup() and its helpers write to those views straight away. A non-null
 * feedItem selects the edit path, which fills the form from Backend.image. Otherwise the new path
 * decodes a downsampled bitmap for keyword detection and reads the image bounds to pick size
 * tiers. Both paths end in upload() or save(), which snapshot the form, validate it and build form
 * params before calling Backend. Every Backend callback returns early when the fragment is
 * detached.
 */
package com.velvifen.coinaphoto.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.Utils;
import com.velvifen.coinaphoto.activities.FeedItemFragment;
import com.velvifen.coinaphoto.adapters.PricingAdapter;
import com.velvifen.coinaphoto.helpers.AnalyticsHelper;
import com.velvifen.coinaphoto.helpers.ImageHelper;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.Category;
import com.velvifen.coinaphoto.models.Contest;
import com.velvifen.coinaphoto.models.FeedItem;
import com.velvifen.coinaphoto.models.MarketPhoto;
import com.velvifen.coinaphoto.models.Resolution;
import com.velvifen.coinaphoto.models.User;
import com.velvifen.coinaphoto.views.ExpandableHeightListView;
import com.velvifen.coinaphoto.views.ModelReleaseView;
import com.velvifen.coinaphoto.views.MultiSelectSpinner;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Registers itself as the listener of both multi-select spinners, but both listener methods are
 * empty, so the selections are read only when needed through getSelectedStrings.
 */
public class MarketUploadFragment extends FeedItemFragment implements MultiSelectSpinner.OnMultipleItemsSelectedListener {

    /**
     * Thresholds in megapixels for the size tiers; for example 3000x2000 gives 6.0 MP (Small and
     * Medium), and 4000x3000 gives 12.0 MP (Small, Medium and Large).
     */
    private static final double MEDIUM_MEGAPIXEL_THRESHOLD = 5d;
    private static final double LARGE_MEGAPIXEL_THRESHOLD = 10d;

    /**
     * Null means a new upload from imageUri; non-null means editing this existing item through
     * save().
     */
    private FeedItem feedItem;
    private ExpandableHeightListView pricingList;
    private ImageView photo;
    private EditText etKeywords;
    private TextView tvMetaTags;
    private EditText etStory;
    private EditText etLocation;
    private MultiSelectSpinner categoriesSpinner;
    private MultiSelectSpinner challengesSpinner;
    private EditText etTitle;
    private Button bBack;
    private Button bToolbarUpload;
    private Button bUpload;
    private TextView tvTitle;
    private ProgressBar progressBar;
    private ImageButton bToolbarRight;
    /**
     * Created by either setup path; getParams reads prices from it, so it must exist before
     * upload() or save() runs.
     */
    private PricingAdapter pricingAdapter;
    private Uri imageUri;
    /**
     * Downsampled decode used only as the keyword-detection input; Cancel on the new path recycles
     * it.
     */
    private Bitmap bitmap;
    /**
     * Set by getAvailableSizesFor and then shown by setMetaTags, so the sizes must be computed
     * first; it stays 0.0 if the bounds read fails.
     */
    private double megaPixels = 0.0;
    /**
     * Names to pre-select in the spinners; setCategories and setChallenges apply them only after
     * the items are set, because selection goes by string.
     */
    private ArrayList<String> presetCategoriesNames;
    private ArrayList<String> presetChallengeNames;
    /**
     * Contest objects from the last getChallenges response, used to map the selected titles back
     * to ids.
     */
    private ArrayList<Contest> challenges;
    private ModelReleaseView modelReleaseView;

    // values
    private String title;
    /**
     * Snapshot of the form, filled by setValues and checked by getValuesErrors.
     */
    private String keywords;
    private ArrayList<Category> categories;
    private String location;
    private String story;
    private String challenge;
    private String metaTags;
    private String modelId;
    private String albumId;

    /**
     * Target size passed to calculateInSampleSize, so the keyword bitmap is decoded near 512x512
     * instead of at full resolution.
     */
    private final int CLARIFAI_IDEAL_WIDTH = 512;
    private final int CLARIFAI_IDEAL_HEIGHT = 512;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public MarketUploadFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_market_upload, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every view field is null until this point, which is why set() and setup() can only run
        // after onViewCreated.
        photo = (ImageView) view.findViewById(R.id.market_photo);
        etKeywords = (EditText) view.findViewById(R.id.keywords);
        etStory = (EditText) view.findViewById(R.id.story);
        etLocation = (EditText) view.findViewById(R.id.location);
        etTitle = (EditText) view.findViewById(R.id.title);
        tvMetaTags = (TextView) view.findViewById(R.id.metaTags);
        categoriesSpinner = (MultiSelectSpinner) view.findViewById(R.id.categoriesSpinner);
        challengesSpinner = (MultiSelectSpinner) view.findViewById(R.id.challengesSpinner);
        modelReleaseView = (ModelReleaseView) view.findViewById(R.id.modelReleaseView);
        bUpload = (Button) view.findViewById(R.id.bUpload);
        pricingList = (ExpandableHeightListView) view.findViewById(R.id.priceList);
        pricingList.setExpanded(true);

        bBack = (Button) view.findViewById(R.id.bLeft);
        bBack.setText("Cancel");
        // Default Cancel action; the new-upload path later replaces it with one that recycles the
        // bitmap and finishes the activity.
        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // The toolbar button gets no listener here; setupExistingItem attaches save() and
        // setupNewItem attaches upload().
        bToolbarUpload = (Button) view.findViewById(R.id.bRight);
        bToolbarUpload.setText("Upload");
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
    }

    /**
     * Stores the inputs and builds the screen at once; albumId is optional and reaches the params
     * only when it is non-empty.
     */
    public void set(FeedItem item, Uri imageUri, String albumId,
                    ArrayList<String> challengeNames) {
        feedItem = item;
        this.imageUri = imageUri;
        this.albumId = albumId;
        presetChallengeNames = challengeNames;
        setup();
    }

    /**
     * Chooses the mode and labels from feedItem alone; the edit path also relabels the toolbar
     * button to Save.
     */
    public void setup() {
        if(feedItem != null) {
            tvTitle.setText("Add to Market");
            bUpload.setText("Save");
            bToolbarUpload.setText("Save");
            setupExistingItem();
        } else {
            tvTitle.setText("Market Upload");
            bUpload.setText("Upload");
            setupNewItem();
        }
    }

    /**
     * The pricing list, spinner presets and metadata are filled only when the Backend.image
     * response arrives; until then only the photo and the buttons are set.
     */
    public void setupExistingItem() {
        // load the image
        Glide.with(getActivity()).load(feedItem.getBigPhotoUrl())
                .fitCenter().into(photo);

        bUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        bToolbarUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // request the full image details for this photo
        Backend.image(String.valueOf(feedItem.getPhotoId()), new Backend.ImageCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The response can arrive after the fragment has left its activity, when touching
                // views or the context would fail.
                if(getActivity() == null) {
                    return;
                }
                MarketPhoto item = new MarketPhoto(response);
                if(item != null) {
                    etTitle.setText(item.getPhotoTitle());
                    etLocation.setText(item.getLocation());
                    etKeywords.setText(item.getKeywords());

                    // set the challenges
                    if(item.getContests() != null) {
                        // Contests already attached on the server replace any challenge names
                        // passed to set().
                        presetChallengeNames = new ArrayList<>(Arrays.asList(item.getContests()));
                    }

                    // set the categories
                    ArrayList<Category> cats = item.getCategories();
                    if(cats != null && !cats.isEmpty()) {
                        // Converted to names because the spinner selects items by their displayed
                        // string.
                        presetCategoriesNames = new ArrayList<>();
                        for(Category cat : cats) {
                            presetCategoriesNames.add(cat.name);
                        }
                    }

                    ArrayList<Resolution> resolutions = item.getResolutions();
                    // This constructor takes the item's existing resolutions, so current prices
                    // appear instead of the sizes derived from megapixels.
                    pricingAdapter = new PricingAdapter(getContext(), R.array.upload_price_list, resolutions);
                    pricingList.setAdapter(pricingAdapter);

                    // Called only after the presets above are assigned, so both spinners come up
                    // with the saved selections.
                    setChallenges();
                    setCategories();
                    // Server metadata fills the meta-tag text in place of the device-based text
                    // built on the new path.
                    setMetaTags(item.getMetadata());
                }

            }

            @Override
            public void onError(String error) {
                if(getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reads the current user's address as the default location, then prepares the image for
     * upload.
     */
    public void setupNewItem() {
        if(User.getCurrentUser(getActivity()) != null) {
            etLocation.setText(User.getCurrentUser(getActivity()).getAddress());
        }

        try {
            Utils.clearMemory(getActivity());

            // check the size
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream stream = getActivity().getContentResolver().openInputStream(imageUri);
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            options.inSampleSize = ImageHelper.calculateInSampleSize(options, CLARIFAI_IDEAL_WIDTH, CLARIFAI_IDEAL_HEIGHT);
            options.inJustDecodeBounds = false;
            stream = getActivity().getContentResolver().openInputStream(imageUri);
            bitmap = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
        } catch(Exception e) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Error")
                    .setMessage("An unexpected error occured, please reselect the image")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().onBackPressed();
                        }
                    }).show();
            return;
        }

        // decodeStream returns null rather than throwing for data it cannot decode, so this case
        // needs its own check.
        if(bitmap == null) {
            // something failed, file could be corrupted, need to totally stop
            new AlertDialog.Builder(getActivity())
                    .setTitle("Error")
                    .setMessage("This photo appears to be corrupt, please try again or use another photo")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().onBackPressed();
                        }
                    }).show();
            return;
        }

        // load the image
        Glide.with(getActivity()).load(imageUri).into(photo);

        // update the list of available resolutions
        ArrayList<String> availableSizes = getAvailableSizesFor(imageUri);
        pricingAdapter = new PricingAdapter(getContext(), availableSizes, R.array.upload_price_list);
        pricingList.setAdapter(pricingAdapter);

        // setup some other data
        setKeywords();
        setMetaTags();
        setCategories();
        setChallenges();

        // setup the upload button
        bUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upload();
            }
        });

        bToolbarUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upload();
            }
        });

        // setup the cancel (back) button
        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bitmap.recycle();
                getActivity().finish();
            }
        });
    }

    /**
     * Small is always offered; larger tiers are added by megapixels. If the stream cannot be
     * opened or read, only Small is returned and megaPixels keeps its old value.
     */
    public ArrayList<String> getAvailableSizesFor(Uri imageUri) {
        ArrayList<String> availableSizes = new ArrayList<>();
        availableSizes.add("Small");

        try {
            InputStream in = getActivity().getContentResolver().openInputStream(imageUri);
            // decode image size (decode metadata only, not the whole image)
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            int width = options.outWidth;
            int height = options.outHeight;

            in.close();

            // calculate megapixels
            int pixels = width*height;
            // Dividing by a double literal keeps the fraction: 2592x1944 = 5,038,848 pixels gives
            // 5.038848 MP, which passes the Medium threshold.
            megaPixels = pixels/1000000d;

            // add later sizes if this photo allows for it
            if(megaPixels >= MEDIUM_MEGAPIXEL_THRESHOLD) {
                availableSizes.add("Medium");
            }

            if(megaPixels >= LARGE_MEGAPIXEL_THRESHOLD) {
                availableSizes.add("Large");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return availableSizes;
    }

    /**
     * Sends the downsampled bitmap to Backend; on success the returned keywords replace whatever
     * the field held, and a detected person marks the model release view.
     */
    public void setKeywords() {
        Backend.getKeywordsFor(bitmap, new Backend.GetKeywordsCallback() {
            @Override
            public void onSuccess(String keywords, boolean personSeen) {
                if(getActivity() == null) {
                    return;
                }
                // set our new keywords
                etKeywords.setText(keywords);

                // set person depenent data
                if(personSeen == true) {
                    // Only a positive result changes the view; a false personSeen leaves it as it
                    // was.
                    modelReleaseView.setHasFace();
                }
            }

            @Override
            public void onError(String error) {
                if(getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * The text always starts with the megapixel line. Camera2 exists only from Lollipop, so older
     * devices show that line alone. Otherwise the first back-facing camera supplies the extra
     * tags.
     */
    @SuppressLint("NewApi")
    public void setMetaTags() {
        String metaTags = "";
        metaTags += "MegaPixels: " + megaPixels;


        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            tvMetaTags.setText(metaTags);
        } else {
            try {
                // retrieve numerical camera information
                CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);

                for (String cameraId : manager.getCameraIdList()) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

                    // use the back facing camera
                    if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                        setAdvancedMetaTags(characteristics);
                        // Returning here leaves the advanced text set by setAdvancedMetaTags
                        // instead of overwriting it with the basic line.
                        return;
                    }
                }
                // no back facing camera, so the MegaPixels line alone
                tvMetaTags.setText(metaTags);
            } catch(Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                // it failed, we'll have to settle for basic metadata (just the MegaPixels data)
                tvMetaTags.setText(metaTags);
            }
        }
    }

    /**
     * Rebuilds the text from scratch: megapixels, then the first reported focal length if the
     * array has any, then the device name.
     */
    @SuppressLint("NewApi")
    public void setAdvancedMetaTags(CameraCharacteristics characteristics) {

        String metaTags = "MegaPixels: " + megaPixels;
        float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        if(focalLengths != null && focalLengths.length > 0) {
            metaTags +="\nFocal length: " + focalLengths[0];
        }


        // get the device model
        metaTags += "\nDevice: " + getDeviceName();

        tvMetaTags.setText(metaTags);
    }


    /**
     * The first item is a prompt string, so the category names start at index one; the spinner is
     * rebuilt on every call.
     */
    public void setCategories() {
        ArrayList<String> categoriesStrings = new ArrayList<>();
        ArrayList<Category> categories = Category.getCategories(getActivity());

        categoriesStrings.add("Select one or more categories for this photo");
        for(Category category : categories) {
            categoriesStrings.add(category.name);
        }
        categoriesSpinner.setListener(this);
        categoriesSpinner.setItems(categoriesStrings);
        categoriesSpinner.hasNoneOption(true);

        // set and select any presets that were passed in
        if(presetCategoriesNames != null && !presetCategoriesNames.isEmpty()) {
            categoriesSpinner.setSelection(presetCategoriesNames);
        }
    }

    /**
     * The spinner shows only the prompt until Backend replies; the callback appends the titles to
     * the same list and sets the items again.
     */
    public void setChallenges() {

        ArrayList<String> challengeStrings = new ArrayList<>();
        challengesSpinner.setListener(this);
        challengeStrings.add("Select challenges");
        challengesSpinner.setItems(challengeStrings);
        challengesSpinner.hasNoneOption(true);

        // request the available challenges
        Backend.getChallenges(new Backend.ChallengesCallback() {
            @Override
            public void onSuccess(ArrayList<Contest> response) {
                if(getActivity() == null) {
                    return;
                }

                // Kept so getSelectedChallenges can turn the selected titles back into Contest
                // ids.
                challenges = response;
                for(Contest challenge : response) {
                    challengeStrings.add(challenge.getTitle());
                }

                // refresh the list with the data we received
                challengesSpinner.setItems(challengeStrings);


                // check if any needs to be marked as already selected because
                // they were passed in as presets
                if(presetChallengeNames != null) {
                    // The string-array form of setSelection is used here, while setCategories
                    // passes its list directly.
                    String[] presets = presetChallengeNames.toArray(new String[presetChallengeNames.size()]);
                    challengesSpinner.setSelection(presets);
                }

            }

            @Override
            public void onError(String error) {
                // On error nothing is shown; the spinner keeps only its prompt and
                // getSelectedChallenges returns an empty list.
                if(getActivity() == null) {
                    return;
                }
            }
        });
    }

    /**
     * Order matters: setValues snapshots the form, getValuesErrors needs that snapshot, and
     * getParams follows only when it passes. The buttons are disabled during the request so it
     * cannot be sent twice, and both callbacks enable them again.
     */
    public void upload() {
        setValues();
        String error = getValuesErrors();
        if(error != null) {
            Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
            return;
        }

        HashMap<String, String> params = getParams();

        // submit data to the back-end
        setIsUploading(true);
        Backend.postImage(imageUri, 3, params, getActivity(), new Backend.OnResultCallback() {
            @Override
            public void onSuccess(boolean result) {
                if(getActivity() == null) return;

                setIsUploading(false);
                // A false result is a failed upload without an error string, so a generic message
                // is shown instead.
                if(result == true) {
                    showSuccess();

                    // clear memory aggressively
                    Utils.clearMemory(getActivity());

                    AnalyticsHelper.with(getActivity(), "Uploaded Photo (Market)").pushToAppsFlyer();

                    // increase MixPanel count
                    AnalyticsHelper.with(getActivity(), "Upload Photo (Market)")
                            .increment("# of Private photos uploaded")
                            .pushToMixPanel();
                } else {
                    // show failure message
                    Toast.makeText(getContext(), "We failed to upload your photo, please try again later", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String error) {
                if(getActivity() == null) return;

                setIsUploading(false);
                Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same validation and params as upload(), but it updates the existing photo by id instead of
     * posting a file.
     */
    public void save() {
        setValues();
        String error = getValuesErrors();
        if(error != null) {
            Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
            return;
        }



        HashMap<String, String> params = getParams();
        String photoId = String.valueOf(feedItem.getPhotoId());

        setIsUploading(true);
        Backend.updatedImage(photoId, params, new Backend.UpdateImageCallback() {
            @Override
            public void onSuccess(Boolean succeeded) {
                if(getActivity() == null) return;

                setIsUploading(false);
                if(succeeded) {
                    // On success the item is marked as no longer sellable and passed to
                    // broadcastFeedItemUpdated before the dialog appears.
                    feedItem.setCanSellPhoto(false);
                    broadcastFeedItemUpdated(feedItem);
                    showSuccess();
                } else {
                    Toast.makeText(getActivity(), "An error occured, please try again later", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String error) {
                if(getActivity() == null) return;

                setIsUploading(false);
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reads the current field texts and the category selection; challenge and modelId are fixed
     * values, not read from the form.
     */
    public void setValues() {
        title = etTitle.getText().toString();
        keywords = etKeywords.getText().toString();
        categories = getSelectedCategories();
        location = etLocation.getText().toString();
        story = etStory.getText().toString();
        challenge = "";
        metaTags = tvMetaTags.getText().toString();
        modelId = "1";
    }

    /**
     * Prices go in first, so any price key equal to a later field name is overwritten. List fields
     * use indexed keys: selected category ids 4 and 9 become [categories][0]=4 and
     * [categories][1]=9.
     */
    public HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();

        // set pricing data
        params.putAll(pricingAdapter.getPrices());

        // image details
        params.put("cp_gallerybundle_galleryitem[title]", title);
        params.put("cp_gallerybundle_galleryitem[description]", story);
        params.put("cp_gallerybundle_galleryitem[keywords]", keywords);
        params.put("cp_gallerybundle_galleryitem[location]", location);
        // The model release id sent comes from the model release view, not from the modelId field.
        String modelId = String.valueOf(modelReleaseView.getModelReleaseId());
        params.put("cp_gallerybundle_galleryitem[model_release_id]", modelId);

        // also set the album id if it was passed in
        if(albumId != null && albumId.isEmpty() != true) {
            params.put("cp_gallerybundle_galleryitem[gallery]", albumId);
        }

        // categories
        ArrayList<Category> cats;
        cats = getSelectedCategories();
        for (int i = 0; i < cats.size(); i++) {
            Category cat = cats.get(i);
            params.put("cp_gallerybundle_galleryitem[categories][" + i + "]", String.valueOf(cat.id));
        }

        // challenges
        ArrayList<Contest> selectedChallenges = getSelectedChallenges();
        for (int i = 0; i < selectedChallenges.size(); i++) {
            Contest c = selectedChallenges.get(i);
            params.put("cp_gallerybundle_galleryitem[contests][" + i + "]", String.valueOf(c.id));
        }

        return params;
    }

    /**
     * The first failing check wins, in the order title, keywords, categories, modelId; null means
     * valid. setValues must run first, or the fields are still null.
     */
    public String getValuesErrors() {

        return (title.isEmpty() ? "Please enter a title for your photo" :
                keywords.isEmpty() ? "Please enter a few keywords for your photo" :
                categories.isEmpty() ? "Please select at least one category" :
                modelId.isEmpty() ? "Please update the modelId" : null);
    }

    /**
     * Both empty; selections are pulled through getSelectedStrings when values are gathered.
     */
    @Override
    public void selectedIndices(List<Integer> indices) {
    }

    @Override
    public void selectedStrings(List<String> strings) {
    }

    /**
     * Matches the selected names against a fresh Category.getCategories list; a null selection or
     * null list yields an empty result. The result follows selection order, and a name shared by
     * two categories adds both.
     */
    public ArrayList<Category> getSelectedCategories() {
        // get the category names first
        List<String> selectedCategoryNames = categoriesSpinner.getSelectedStrings();

        ArrayList<Category> categories = new ArrayList<>();
        ArrayList<Category> allCategories = Category.getCategories(getActivity());

        if(selectedCategoryNames == null || allCategories == null) {
            return new ArrayList<>();
        }

        // find the selected categories and add them to the array we'll return
        for(String categoryName : selectedCategoryNames) {
            for(Category category : allCategories) {
                if(categoryName.equals(category.name)) {
                    categories.add(category);
                }
            }
        }
        return categories;
    }

    public ArrayList<Contest> getSelectedChallenges() {
        ArrayList<Contest> selectedChallenges = new ArrayList<>();
        List<String> names = challengesSpinner.getSelectedStrings();

        // The challenge list may never have loaded, for example after a getChallenges error, so no
        // selection can be resolved to ids.
        if(challenges == null || challenges.isEmpty()) {
            return selectedChallenges;
        }

        for(String name : names) {
            for(Contest contest : challenges) {
                if(name.equals(contest.getTitle())) {
                    selectedChallenges.add(contest);
                }
            }
        }

        return selectedChallenges;
    }

    /**
     * If the model already begins with the manufacturer, only the model is used: manufacturer
     * "abc" and model "abc X1" give "Abc X1", while model "X1" gives "Abc X1". startsWith is
     * case-sensitive, so model "ABC X1" gives "Abc ABC X1".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Only the first character is changed; null or empty input gives an empty string, so callers
     * never get null.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Writes one "key: value" line per entry, each ending in a newline, in the map's iteration
     * order; a null value prints as "null", and an empty map clears the text.
     */
    private void setMetaTags(HashMap<String, String> metadata) {
        String tags = "";
        Iterator it = metadata.keySet().iterator();
        while(it.hasNext()) {
            String key = (String) it.next();
            String value = String.valueOf(metadata.get(key));
            tags += key + ": " + value;
            tags += "\n";
        }

        tvMetaTags.setText(tags);
    }

    /**
     * OK and cancel both finish the activity, so closing the dialog with back also leaves the
     * screen.
     */
    private void showSuccess() {
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(getActivity())
                .setTitle("Photo Uploaded Successfully!")
                .setMessage("All photos are reviewed by our team and will appear in our market usually within 24 hours.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                }).create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().finish();
            }
        });
        dialog.show();
    }

    /**
     * Disables both upload buttons and shows the spinner while a request runs; false restores
     * them.
     */
    private void setIsUploading(boolean uploading) {
        if(uploading == true) {
            bToolbarUpload.setEnabled(false);
            bUpload.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        } else {

            bToolbarUpload.setEnabled(true);
            bUpload.setEnabled(true);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Intentionally empty: changes to the item made elsewhere are not reflected on this screen.
     */
    @Override
    public void onFeedItemExternallyUpdated(FeedItem feedItem) {

    }

    /**
     * Shows the same dialog as the decode failure in setupNewItem, with OK going back.
     */
    private void showTerminalError() {
        new AlertDialog.Builder(getActivity())
                .setTitle("Error")
                .setMessage("An unexpected error occured, please reselect the image")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().onBackPressed();
                    }
                }).show();
    }

    /**
     * Uses case-sensitive substring tests, so "woman" matches through "man", and so does any word
     * that contains a listed term, such as "germany".
     */
    public boolean hasPerson(String keywords) {
        String[] truths = { "person", "people", "man", "woman", "adult", "child", "boy",
                "girl", "group", "actor", "actress", "crowd", "baby", "portrait", "silhouette",
                "silhouetted", "face", "guy", "human", "model", "audience", "tattoo"};

        // if the keywords contain at least 1 "truth word" then return true
        for(String truth : truths) {
            if(keywords.contains(truth)) return true;
        }
        return false;
    }
}
