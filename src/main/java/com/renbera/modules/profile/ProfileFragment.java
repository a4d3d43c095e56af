/*
 * Builds a list-based form for creating, editing and deleting an app user's profile: names,
 * contact details, address, a profile photo and a cover photo, plus rows for interest tags, a
 * passcode reset and deletion. Text fields write their values into the shared EndUser held by
 * ApplicationHandler when they lose focus, and they set dataChanged so that the back key can offer
 * to save first. Photos come from the gallery or the camera through onActivityResult, which
 * rotates and scales them into bitmaps kept on the fragment. The save button and the delete row
 * start a ProfileUpdater task, which posts an encrypted JSON payload and any new photos, then
 * updates the fragment's flags, the stored profile and the list in onPostExecute.
 * EndUserPasscodeResetTask sends a separate reset request and reports the result in an alert.
 */
package com.renbera.modules.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.configuration.HomeInfo;
import com.renbera.cwc_877.R;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.CommonUtilities;
import com.renbera.general.api.model.EndUser;
import com.renbera.helpers.EncryptionUtility;
import com.renbera.modules.appsearch.AppObject;
import com.renbera.modules.chat.ChatManager;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle the editing of an app profile.
 */
public class ProfileFragment extends Fragment implements View.OnKeyListener {
    // The request types
    private static final int CREATE_PROFILE = 0;
    /**
     * Request types that are passed to ProfileUpdater, which picks the URL suffix from them and
     * branches on them in onPostExecute. Together with RESEND_TEXT they use the values 0 to 3, so
     * no two of them collide in that constructor's switch.
     */
    private static final int UPDATE_PROFILE = 1;
    private static final int DELETE_PROFILE = 3;

    // Row types
    private static final int VIEW_TYPE_PICTURE = 0;
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_DATA_ENTRY = 2;
    private static final int VIEW_TYPE_BUTTON = 3;
    private static final int VIEW_TYPE_INLINE_BUTTON = 4;
    /**
     * Returned by getViewTypeCount so that the ListView keeps a separate recycling pool for each
     * of the five row layouts. getItemViewType must only return values from 0 to 4, because
     * convertView is cast to that type's holder.
     */
    private static final int VIEW_TYPE_COUNT = 5;

    // Positions of different rows in the form
    private static final int PICTURE_ROW = 0;
    /**
     * The positions double as list indexes. getCount cuts the list short: with no profile only
     * positions 0 to 9 are shown, and with a profile but no passcode the last shown position is
     * RESET_PASSCODE_ROW, which then renders the delete button.
     */
    private static final int NAME_HEADER = 1;
    private static final int FIRST_NAME_ROW = 2;
    private static final int LAST_NAME_ROW = 3;
    private static final int CONTACT_HEADER = 4;
    private static final int EMAIL_ROW = 5;
    private static final int PHONE_ROW = 6;
    private static final int LOCATION_HEADER = 7;
    private static final int ADDRESS_ROW = 8;
    private static final int ZIP_ROW = 9;
    private static final int SETTINGS_HEADER = 10;
    private static final int TAGS_BUTTON_ROW = 11;
    private static final int RESET_PASSCODE_ROW = 12;
    private static final int DELETE_BUTTON_ROW = 13;

    // Row count (depends on profile content)
    private static final int ROW_COUNT = 14;

    /**
     * Values for currentPhotoType and the photoType arguments. 0 is left meaning that no photo
     * request is pending.
     */
    private static final int COVER_PHOTO = 1;
    private static final int PROFILE_PHOTO = 2;

    /**
     * A request type for ProfileUpdater that builds a "/verify" URL from generatedEndUserId rather
     * than from the profile passed in.
     */
    private static final int RESEND_TEXT = 2;

    // Pic request codes
    private final static int GALLERY_REQUEST = 1887;
    /**
     * Request codes checked in onActivityResult to tell a gallery pick from a camera capture. Both
     * lead to the same rotate-and-scale path, and they differ only in how the bitmap is read.
     */
    private final static int CAMERA_REQUEST = 1888;

    private Button saveButton;
    /**
     * True while a save or delete is in flight. The save button sets it, onPostExecute and
     * onResume clear it, and resetPasscode and deleteProfile do nothing while it is set.
     */
    private boolean processing;

    private ProfileAdapter profileAdapter;
    private CircularImageView profilePhoto;
    private ImageView coverPhoto;

    /**
     * The profile object shared with ApplicationHandler: onResume takes it from there, the field
     * listeners write edits into it, and ProfileUpdater.onPostExecute stores it back, or stores
     * its replacement after a delete.
     */
    private EndUser retrievedProfile;

    /**
     * Set to true in onResume when the profile has a non-empty id, and after a successful create.
     * It is set to false only after a successful delete. It picks update rather than create on
     * save, the button label, the row count and whether the back prompt appears.
     */
    private boolean hasProfile;
    /**
     * Points to a temp JPEG in the external cache directory and is created on each picture option.
     * Only the camera path uses it, as EXTRA_OUTPUT, and it is read back in onActivityResult.
     */
    private Uri photoUri;
    /**
     * Marks unsaved edits. Focus-loss listeners and removePicture set it, and a request that does
     * not fail clears it. The back key uses it to decide whether to prompt.
     */
    private boolean dataChanged;
    /**
     * Set by the back prompt's "Yes" so that ProfileUpdater.onPostExecute can navigate back once
     * the save has succeeded. It is cleared there whatever the outcome.
     */
    private boolean leaveAfterSave;
    /**
     * Remembers which slot, cover or profile, the pending gallery or camera request is for. The
     * choice is made in handlePictureOptions but used later in onActivityResult, and it is reset
     * to 0 once a photo has been applied.
     */
    private int currentPhotoType;
    /**
     * The has* flags say that a photo should be present, whether it is local or already on the
     * server. They drive the "Remove Picture" option, and together with a non-null selected bitmap
     * they decide whether the bitmap is uploaded.
     */
    private boolean hasProfilePhoto;
    private boolean hasCoverPhoto;
    /**
     * Bitmaps chosen on this device and not yet cleared. ProfileUpdater compresses them to JPEG
     * and uploads them as the "file" and "file2" parts, and getView prefers them over the server
     * URLs.
     */
    private Bitmap selectedProfilePhoto;
    private Bitmap selectedCoverPhoto;

    /**
     * Written on the background thread from the server's "text_sent" value and read in
     * onPostExecute on the main thread to decide whether to show the verification alert.
     */
    private boolean textSent = false;

    /**
     * The id taken from a server response's "id" field. A create counts as successful only when
     * this is non-empty after the request, and the RESEND_TEXT URL is built from it. It lives on
     * the fragment, so it keeps its value across tasks.
     */
    private String generatedEndUserId = "";

    /**
     * The one progress dialog shared by all requests. Each request replaces it, and timedOut and
     * the tasks' onPostExecute dismiss whichever is current.
     */
    private ProgressDialog dialog;

    /**
     * Handle the back button, ensuring that it prompts user in case of unsaved changes.
     *
     * @param v the view clicked
     * @param keyCode the key that was pressed
     * @param event the event that happened
     * @return true if unsaved changes were found, false otherwise (to ensure that standard back
     * processing happens)
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning true consumes the key, which stops the default back navigation while the
        // prompt is shown. Each path that does not prompt returns false.
        boolean result = true;
        // Only ACTION_UP of the back key is handled. The matching ACTION_DOWN returns false, so it
        // falls through to normal processing.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                hideKeyboard();
                // A new profile that has not been created yet is left without a prompt, even with
                // edits, because only an existing profile can be updated.
                if (dataChanged && hasProfile) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("You have unsaved changes to your " +
                            "profile. Would you like to apply the changes?");
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            "Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // updateProfile only starts an async task. The back navigation
                                    // waits for it: ProfileUpdater.onPostExecute leaves once the
                                    // change is saved.
                                    leaveAfterSave = true;
                                    updateProfile();
                                }
                            });
                    builder.setNegativeButton(
                            "No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Leaves through the activity's own back handling, discarding
                                    // edits that are still held in retrievedProfile in memory.
                                    getActivity().onBackPressed();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // No unsaved changes: returning false lets the system handle back as usual.
                    result = false;
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Create the page view.
     *
     * @param inflater the layout inflater
     * @param container the container view
     * @param savedInstanceState the previous state of the activity, if provided
     * @return the newly rendered view
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Get the main view
        View view = inflater.inflate(R.layout.profile_fragment, container, false);
        // The root view must be focusable and focused to receive key events, or onKey would never
        // see the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(this);
        // The backing list stays empty. Row count and content come from the overridden getCount
        // and getView, which read the fragment's fields directly.
        profileAdapter = new ProfileAdapter(getContext(), R.id.profile_table, new ArrayList<>(),
                getActivity());
        ListView profileList = (ListView) view.findViewById(R.id.profile_table);
        profileList.setItemsCanFocus(true);
        profileList.setAdapter(profileAdapter);
        profileList.setDivider(null);
        // Any touch on the list closes the keyboard. Returning false lets the touch go on to
        // scrolling and to the row views.
        profileList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });

        // Save creates or updates depending on hasProfile. Disabling the button and setting
        // processing first blocks a second tap, and the delete and reset actions, until the
        // request finishes.
        saveButton = (Button) view.findViewById(R.id.profile_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled here and re-enabled in ProfileUpdater.onPostExecute, or
                // at once when a create attempt fails local validation.
                saveButton.setEnabled(false);
                processing = true;
                hideKeyboard();
                if (hasProfile) {
                    updateProfile();
                } else {
                    createProfile();
                }
            }
        });

        // The label is set again in onResume and after each request, because hasProfile can change
        // in either place.
        setButtonLabel();

        return view;
    }

    /**
     * Handle actions to both get and set profile photos and cover photos.
     *
     * @param dialog the calling dialog
     * @param which which option was selected
     * @param photoType the type of picture requested
     */
    private void handlePictureOptions(DialogInterface dialog, int which, int photoType) {
        // A temp file is created for every option, even those that don't use the camera. If
        // creation fails, photoUri keeps its previous value and the error is only logged.
        try {
            File externalDirectory = getActivity().getExternalCacheDir();
            File tempFile = File.createTempFile("temp", ".jpg", externalDirectory);
            photoUri = Uri.fromFile(tempFile);
        } catch (Exception e) {
            CommonUtilities.logException(getContext(), e);
        }

        hideKeyboard();

        // The index matches the options array built in the click listeners. With a photo the items
        // are gallery, camera, Remove Picture, Cancel, at indexes 0 to 3. Without one they are
        // gallery, camera, Cancel. So which == 2 is Cancel when there is no photo, and the has*
        // check below then skips the removal.
        switch (which) {
            case 0:
                // Retrieve an image from the gallery
                Intent pickIntent = new Intent(
                        Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                currentPhotoType = photoType;
                startActivityForResult(pickIntent, GALLERY_REQUEST);
                break;
            case 1:
                // Take a new image with the camera
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                currentPhotoType = photoType;
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(intent, CAMERA_REQUEST);
                break;
            // Removal is only applied when the slot has a photo. The case then falls through to
            // case 3 to dismiss the dialog, as Cancel does.
            case 2:
                // Depending on the photo type, clear the image that is already there, if any
                if ((photoType == COVER_PHOTO && hasCoverPhoto) ||
                        (photoType == PROFILE_PHOTO && hasProfilePhoto)) {
                    removePicture(photoType);
                }
                // Fall through
            case 3:
                // The gallery and camera cases do not dismiss here. The list dialog closes on its
                // own when an item is chosen.
                dialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Remove a picture of any kind.
     *
     * @param photoType the type of photo to remove
     */
    private void removePicture(int photoType) {
        // Clearing a photo is treated as an edit. Resetting both the has* flag and the local
        // bitmap keeps ProfileUpdater from uploading the old image, and setting the profile's flag
        // sends a "photo false" value in the JSON.
        dataChanged = true;
        if (photoType == COVER_PHOTO) {
            hasCoverPhoto = false;
            selectedCoverPhoto = null;
            coverPhoto.setImageDrawable(getResources().getDrawable(R.drawable.photo_placeholder));
            coverPhoto.setScaleType(ImageView.ScaleType.CENTER);
            retrievedProfile.setHasCoverPhoto(false);
        } else {
            hasProfilePhoto = false;
            selectedProfilePhoto = null;
            // profilePhoto is assigned only when getView binds the picture row, so it can still be
            // null here. coverPhoto is used without this check.
            if (profilePhoto != null) {
                profilePhoto.setImageDrawable(
                        getResources().getDrawable(R.drawable.checkin_profile_placeholder));
            }
            retrievedProfile.setHasProfilePhoto(false);
        }
    }

    /**
     * Hide the keyboard that might currently be displayed.
     */
    private void hideKeyboard() {
        // Nothing is done when no view has focus. Clearing focus afterwards also fires the field's
        // focus-loss listener, which writes the text into retrievedProfile.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getActivity().getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    getActivity().getCurrentFocus().getWindowToken(), 0);
            getActivity().getCurrentFocus().clearFocus();
        }
    }

    /**
     * Set the button label based on the profile's current status.
     */
    private void setButtonLabel() {
        int labelResId = (hasProfile ? R.string.profile_update_button_label :
                R.string.profile_new_button_label);
        saveButton.setText(labelResId);
    }

    /**
     * Initialize the form/profile.
     */
    @Override
    public void onResume() {
        super.onResume();
        ApplicationHandler applicationHandler =
                (ApplicationHandler) getActivity().getApplication();
        EndUser profile = applicationHandler.getProfile();
        retrievedProfile = profile;
        // hasProfile is only ever set to true here. A profile without an id leaves the current
        // value in place.
        if (profile.getEndUserId() != null && !profile.getEndUserId().equalsIgnoreCase("")) {
            hasProfile = true;
        }

        // State is reset on every resume, which includes returning from the gallery or camera.
        // dataChanged is kept: onActivityResult runs before this and may just have set it.
        textSent = false;
        processing = false;
        setButtonLabel();
    }

    /**
     * Handle the response from having requested a picture from the gallery or camera.
     *
     * @param requestCode code indicating the type of request
     * @param resultCode the result code from the request
     * @param data the data resulting from the request
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves the current photo and flags as they were.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == GALLERY_REQUEST || requestCode == CAMERA_REQUEST) {
                // Remove the picture being displayed
                removePicture(currentPhotoType);

                if (hasProfile) {
                    dataChanged = true;
                }
                try {
                    Uri imageUri;
                    Bitmap bitMap;
                    if (requestCode == GALLERY_REQUEST) {
                        // A gallery result carries a content URI in the Intent. A camera result
                        // carries nothing, so the file named by photoUri is read instead.
                        imageUri = data.getData();
                        InputStream imageStream =
                            getActivity().getContentResolver().openInputStream(imageUri);
                        bitMap = BitmapFactory.decodeStream(imageStream);
                        imageStream.close();
                    } else {
                        imageUri = photoUri;
                        bitMap = MediaStore.Images.Media.getBitmap(
                            getActivity().getContentResolver(), imageUri);
                    }
                    Matrix matrix = new Matrix();

                    // A content URI from the media store can report the stored rotation through
                    // the ORIENTATION column. A file URI from the camera usually gives no cursor,
                    // so the EXIF tag of the file is read in the else branch.
                    String[] filePathColumn = { MediaStore.Images.Media.DATA,
                            MediaStore.Images.ImageColumns.ORIENTATION };

                    Cursor cursor =
                            getActivity().getContentResolver().query(imageUri, filePathColumn, null,
                                    null, null);
                    // Only the first row is read. Its ORIENTATION value in degrees is applied
                    // directly, so a value of 90 rotates the bitmap by 90 degrees.
                    if (cursor != null) {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[1]);
                        int rotation = cursor.getInt(columnIndex);
                        matrix.postRotate(rotation);
                        cursor.close();
                    } else {
                        // Instantiate the ExifInterface
                        String realPath = imageUri.getPath();
                        // The EXIF path uses the URI's path as a file path. Any orientation other
                        // than the three rotations leaves the matrix as the identity, so no
                        // rotation is applied.
                        if (realPath != null) {
                            ExifInterface exif = new ExifInterface(realPath);

                            // Get the Orientation attribute
                            int orientation =
                                    exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                        ExifInterface.ORIENTATION_NORMAL);

                            // Set the correct value to the degrees variable so that the bitmap image
                            // is rotated properly
                            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                // Rotate 90 degrees
                                matrix.postRotate(90);
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                // Rotate 180 degrees
                                matrix.postRotate(180);
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                // Rotate 270 degrees
                                matrix.postRotate(270);
                            }
                        }
                    }

                    // Rotate the photo to the proper orientation
                    bitMap = Bitmap.createBitmap(bitMap, 0, 0,
                            bitMap.getWidth(), bitMap.getHeight(),
                            matrix, true);

                    // The ratio is taken after rotation, so the scaled height follows the upright
                    // image. For example, a 4000x3000 image rotated by 90 becomes 3000x4000, with
                    // a ratio of about 1.333.
                    double heightRatio = (double)bitMap.getHeight() / (double)bitMap.getWidth();

                    // Scale down the photo and use it as the local tile photo
                    int width;
                    // Covers are scaled to 1000 px wide and profile photos to 800 px. A 4000x3000
                    // image with ratio 0.75 becomes 1000x750 as a cover and 800x600 as a profile
                    // photo. The cast to int truncates, so 800 * 1.333 gives 1066.
                    if (currentPhotoType == COVER_PHOTO) {
                        width = 1000;
                        int height = (int)(width * heightRatio);
                        selectedCoverPhoto = Bitmap.createScaledBitmap(bitMap, width, height,
                            true);
                        coverPhoto.setImageBitmap(selectedCoverPhoto);
                        coverPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        hasCoverPhoto = true;
                        retrievedProfile.setHasCoverPhoto(true);
                    } else {
                        // The profile branch calls setImageBitmap without a null check, so it
                        // relies on the picture row having been bound.
                        width = 800;
                        int height = (int)(width * heightRatio);
                        selectedProfilePhoto = Bitmap.createScaledBitmap(bitMap, width, height,
                            true);
                        profilePhoto.setImageBitmap(selectedProfilePhoto);
                        hasProfilePhoto = true;
                        retrievedProfile.setHasProfilePhoto(true);
                    }

                    // Resetting to 0 leaves no photo request pending.
                    currentPhotoType = 0;
                } catch (Exception e) {
                    // Any decoding, rotation or I/O error ends here. The slot was already cleared
                    // above, and the user is asked to choose another photo.
                    CommonUtilities.logException(getContext(), e);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("The selected photo couldn't be loaded. Please choose " +
                            "another.");
                    builder.setCancelable(true);
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

    /**
     * Request a reset of the end_user's passcode.
     */
    private void resetPasscode() {
        // Ignored while a save or delete is in flight. The reset task itself does not set
        // processing.
        if (!processing) {
            dialog = ProgressDialog.show(getContext(), "", "Submitting...", true, false);
            EndUserPasscodeResetTask resetTask = new EndUserPasscodeResetTask(
                    retrievedProfile.getEndUserId(), getContext());
            resetTask.execute();
        }
    }

    /**
     * Attempt to create a new profile.
     */
    private void createProfile() {
        // Local validation comes first. Only a complete profile is sent, and otherwise the message
        // from validateEndUser is shown and the button is re-enabled at once, because no task will
        // do it.
        if (retrievedProfile.profileIsComplete()) {
            dialog = ProgressDialog.show(getContext(), "", "Submitting...", true, false);
            ProfileUpdater updater = new ProfileUpdater(retrievedProfile, getContext(),
                    CREATE_PROFILE);
            updater.execute();
        } else {
            // The alert is skipped while the activity is finishing, so that it isn't shown on a
            // window that is going away.
            String errorMessage = retrievedProfile.validateEndUser();
            saveButton.setEnabled(true);
            processing = false;
            if (!getActivity().isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(errorMessage);
                builder.setCancelable(true);
                builder.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Attempt to update the profile information.
     */
    private void updateProfile() {
        // No local validation or processing check is done here. This path serves both the save
        // button and the back prompt's "Yes".
        dialog = ProgressDialog.show(getContext(), "", "Submitting...", true, false);
        ProfileUpdater updater = new ProfileUpdater(retrievedProfile, getContext(),
                UPDATE_PROFILE);
        updater.execute();
    }

    /**
     * Delete the profile that has been retrieved.
     */
    private void deleteProfile() {
        // Unlike save, delete does not disable the save button. It relies on processing to ignore
        // repeated taps until onPostExecute clears it.
        if (!processing) {
            processing = true;
            dialog = ProgressDialog.show(getContext(), "", "Submitting...", true, false);
            ProfileUpdater deleteTask = new ProfileUpdater(retrievedProfile, getContext(),
                    DELETE_PROFILE);
            deleteTask.execute();
        }
    }

    /**
     * Inform the user that their request timed out or failed.
     */
    private void timedOut() {
        // Called from the tasks' onPostExecute, on the main thread, after a timeout or a failed
        // request.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        // The connection alert has no buttons. It is cancelable, so a tap outside or the back key
        // closes it.
        if (!getActivity().isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("We're having trouble connecting. Please try again later.");
            builder.setCancelable(true);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Handle general profile CRUD tasks.
     */
    private class ProfileUpdater extends AsyncTask<String, Void, String> {
        /**
         * Per-request state. data is the profile sent, and timedOut and failed are set on the
         * background thread and read in onPostExecute on the main thread.
         */
        EndUser data;
        int requestType;
        String url;
        boolean timedOut = false;
        boolean failed = false;

        /**
         * Initialize the task, providing the data to write to the server and the Context to get the
         * base URL et cetera.
         *
         * @param profile the requested version of the end_user information
         * @param context the Context used to get the base URL et cetera
         * @param requestType what kind of request this is
         */
        ProfileUpdater(EndUser profile, Context context, int requestType) {
            // The profile is kept by reference, so edits made while the task waits are still
            // included when buildJsonString runs in the background.
            this.data = profile;
            this.requestType = requestType;
            String endpoint = CommonUtilities.getBaseUrl(context);
            AppObject currentApp = ((ApplicationHandler)context.getApplicationContext())
                    .getCurrentApp();
            // The URL is built from the base URL and the current app's id, plus a suffix per
            // request type. For example, an update for user id 42 ends in
            // "api/users/<appId>/42/edit", while delete is keyed by device identifier rather than
            // user id.
            url = endpoint + "api/users/" + currentApp.getAppId();
            switch (requestType) {
                case CREATE_PROFILE:
                    break;
                case UPDATE_PROFILE:
                    url += "/" + profile.getEndUserId() + "/edit";
                    break;
                case RESEND_TEXT:
                    url += "/" + generatedEndUserId + "/verify";
                    break;
                case DELETE_PROFILE:
                    url += "/identifier/" + profile.getDeviceId() + "/delete";
                    break;
            }
        }

        /**
         * In the background, make the request.
         *
         * @param params not used in this instance
         * @return the string response to the request
         */
        @Override
        protected String doInBackground(String... params) {
            // A new client for each request. It is shut down in the finally block whether the
            // request succeeds or throws.
            HttpClient client = new DefaultHttpClient();
            try {
                HttpPost post = new HttpPost(url);

                // The profile fields travel only as one encrypted JSON string in the
                // "encrypted_payload" text part, and the photos are added as separate binary
                // parts.
                String encryptedPayload = EncryptionUtility
                    .getInstance(getContext())
                    .encryptData(buildJsonString(data));

                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                // Encrypted payload
                builder.addTextBody("encrypted_payload", encryptedPayload);

                // Add the profile photo if there is one
                if (hasProfilePhoto && selectedProfilePhoto != null) {
                    // Compressed at JPEG quality 100 into memory, so the upload size follows the
                    // bitmap's 800 px or 1000 px width set in onActivityResult.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    selectedProfilePhoto.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    byte[] pictureData = bos.toByteArray();
                    builder.addPart("file",
                            new ByteArrayBody(pictureData, "image/jpeg", "profile.jpeg"));
                }

                // Add the cover photo if there is one
                if (hasCoverPhoto && selectedCoverPhoto != null) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    selectedCoverPhoto.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    byte[] pictureData = bos.toByteArray();
                    builder.addPart("file2",
                            new ByteArrayBody(pictureData, "image/jpeg", "cover.jpeg"));
                }

                HttpEntity entity = builder.build();
                post.setEntity(entity);
                // Only SocketTimeoutException and other IOExceptions are caught below. A non-2xx
                // status is not treated as a failure here, and the response body is parsed as
                // usual.
                HttpResponse response = client.execute(post);

                HttpEntity resEntity = response.getEntity();

                // The body is read only when the entity reports a positive length. An entity of
                // unknown length, -1, is skipped, and so are the id and text_sent values it might
                // contain.
                if (resEntity != null && resEntity.getContentLength() > 0) {
                    StringBuilder sb = new StringBuilder();

                    try {
                        BufferedReader rd = new BufferedReader(
                                new InputStreamReader(resEntity.getContent()), 65728);
                        String line;
                        while ((line = rd.readLine()) != null) {
                            sb.append(line);
                        }
                        JSONObject result = new JSONObject(sb.toString());

                        // A response without "id" leaves generatedEndUserId at whatever an earlier
                        // request set. Any JSON or read error is logged and does not mark the
                        // request as failed.
                        if (result.has("id") && result.getString("id") != null) {
                            generatedEndUserId = result.getString("id");
                        }

                        // getBoolean throws if the value is neither a boolean nor the text "true"
                        // or "false". The catch below swallows that, and textSent keeps its value.
                        if (result.has("text_sent") && result.getString("text_sent") != null) {
                            textSent = result.getBoolean("text_sent");
                        }
                    } catch (Exception e) {
                        CommonUtilities.logException(getContext(), e);
                    }
                    // Consuming the rest of the entity releases the connection before the manager
                    // shuts down.
                    resEntity.consumeContent();
                }
            } catch (SocketTimeoutException e) {
                // The alert is shown by onPostExecute, on the main thread.
                timedOut = true;
                failed = true;
            } catch (IOException e) {
                failed = true;
                CommonUtilities.logException(getContext(), e);
            } finally {
                // Runs after success and after both catches, so every connection made by this
                // client is closed.
                client.getConnectionManager().shutdown();
            }
            // Always returns null. Results are passed back through fragment fields and the
            // timedOut and failed flags instead.
            return null;
        }

        /**
         * Update the layout with provided data and display as appropriate.
         *
         * @param result the unused result of the request
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The progress dialog is left in place while the activity is finishing.
            if (dialog.isShowing() && !getActivity().isFinishing()) {
                dialog.dismiss();
            }
            // A timeout, or a failed update or delete, is reported here. A failed request keeps
            // the local profile and its unsaved changes.
            if (timedOut || (failed && requestType != CREATE_PROFILE)) {
                // A timeout always sets failed as well, so a timed-out create shows both this
                // alert and the create error alert below.
                timedOut();
            }

            if (requestType == CREATE_PROFILE) {
                // A create counts as successful only if it did not fail and the server returned an
                // id. Otherwise the error alert is shown.
                if (!failed && generatedEndUserId != null && !generatedEndUserId.equalsIgnoreCase("")) {
                    // On a created profile the new id is attached to the local profile, which
                    // makes later saves take the update path and adds the settings rows through
                    // getCount.
                    hasProfile = true;
                    retrievedProfile.setEndUserId(generatedEndUserId);
                    ApplicationHandler applicationHandler =
                            (ApplicationHandler)getContext().getApplicationContext();
                    applicationHandler.setProfileRetrieved(false);
                } else {
                    if (!getActivity().isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage("We were unable to complete your request. Please " +
                                "check your network status and try again.");
                        builder.setCancelable(true);
                        builder.setPositiveButton(
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            } else if (requestType == DELETE_PROFILE && !failed) {
                // removePhotos makes the next bind of the picture row show placeholders. It is
                // needed because the server photo URLs may still be set on the old profile when
                // the row is drawn.
                profileAdapter.removePhotos = true;
                hasProfilePhoto = false;
                selectedProfilePhoto = null;
                hasCoverPhoto = false;
                selectedCoverPhoto = null;
                // After a delete the in-memory profile is replaced with an empty one for the same
                // device. It is stored back into ApplicationHandler below, so the rest of the app
                // sees no profile.
                retrievedProfile = new EndUser();
                // The device id is kept so that a new profile created later is tied to the same
                // device identifier.
                retrievedProfile.setDeviceId(data.getDeviceId());
                hasProfile = false;

                // Clears the chat state through ChatManager after a profile has been deleted.
                ChatManager.getInstance(getContext()).clearChat();
            }

            // textSent is reset once the alert has been considered, so a later save shows it only
            // when its own response says a text was sent.
            if (textSent && !getActivity().isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("A verification text is on its way; touch the link to verify " +
                        "your phone number.");
                builder.setCancelable(true);
                builder.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
            textSent = false;

            ApplicationHandler applicationHandler =
                    (ApplicationHandler)getContext().getApplicationContext();
            // The profile is stored back after every request, including failed ones, so local
            // edits stay visible to the rest of the app.
            applicationHandler.setProfile(retrievedProfile);
            // A failed request keeps dataChanged, so the back key will still prompt. Note that a
            // failed create also leaves failed true.
            if (!failed) {
                dataChanged = false;
            }
            // These run after every outcome, so the save button is usable again and the row count
            // and labels follow any hasProfile change.
            processing = false;
            saveButton.setEnabled(true);
            setButtonLabel();
            // Redraws all rows. After a create the settings rows appear, and after a delete they
            // go away and the fields show the empty profile.
            profileAdapter.notifyDataSetChanged();

            // The back prompt's Yes leaves here, once the change is saved. A failed save stays
            // on the form with its changes.
            if (leaveAfterSave && !failed) {
                getActivity().onBackPressed();
            }
            leaveAfterSave = false;
        }

        /**
         * Build the JSON string to be put in the encrypted payload of the HTTP request.
         *
         * @param profile the information used to build the content of the encrypted payload
         * @return the JSON string
         */
        private String buildJsonString(EndUser profile) {
            // If a put throws, the method returns an empty string, and that empty string is what
            // gets encrypted and sent.
            String jsonString = "";
            JSONObject jsonObject = new JSONObject();

            AppObject currentApp = ((ApplicationHandler)(getContext()
                    .getApplicationContext())).getCurrentApp();
            try {
                jsonObject.put("app_id", currentApp.getAppId());
                jsonObject.put("first_name", profile.getFirstName());
                jsonObject.put("last_name", profile.getLastName());
                jsonObject.put("phone", profile.getPhoneNumber());
                jsonObject.put("email", profile.getEmail());
                jsonObject.put("street_one", profile.getStreetAddress());
                jsonObject.put("postal_code", profile.getPostalCode());
                jsonObject.put("identifier", profile.getDeviceId());
                // Sends whether each photo should exist, which is separate from the file parts.
                // For example, a removed photo sends false and no part, while an unchanged server
                // photo sends true and no part.
                jsonObject.put("cover_photo", profile.isHasCoverPhoto());
                jsonObject.put("profile_photo", profile.isHasProfilePhoto());
                jsonString = jsonObject.toString();
            } catch (JSONException e) {
                CommonUtilities.logException(getContext(), e);
            }
            return jsonString;
        }
    }

    /**
     * Adapts the profile information to the rows of the form.
     */
    private class ProfileAdapter extends ArrayAdapter<Object> {
        /**
         * A one-shot flag. ProfileUpdater sets it after a delete, and the next bind of the picture
         * row shows placeholders and then clears it.
         */
        boolean removePhotos = false;

        /**
         * Initialized when the adapter is constructed, in onCreateView, so getActivity() must
         * already be attached by then.
         */
        private LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        /**
         * Construct the adapter.
         *
         * @param context the context used to determine base URL et cetera
         * @param textViewResourceId the resource ID passed on to the ArrayAdapter
         * @param appList the backing list of items
         * @param parentActivity the activity
         */
        ProfileAdapter(Context context, int textViewResourceId, ArrayList<Object> appList,
                Activity parentActivity) {
            // parentActivity is accepted but not stored. The adapter reaches the fragment's
            // activity and fields through the enclosing instance.
            super(context, textViewResourceId, appList);
        }

        /**
         * Get the row count.
         *
         * @return the number of rows in the table
         */
        @Override
        public int getCount() {
            // With a profile and a passcode all 14 rows are shown. Without a passcode there are
            // 13, so the reset row drops and position 12 becomes the delete button. With no
            // profile there are 10 rows, positions 0 to 9, ending at the zip field.
            return (hasProfile ? (retrievedProfile.isHasPasscode() ? ROW_COUNT : ROW_COUNT - 1) :
                    ROW_COUNT - 4);
        }

        /**
         * Get the view type count.
         *
         * @return the types of views in the table
         */
        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }

        /**
         * Get the type of row based on the position passed.
         *
         * @param position the position of the row that is being requested
         * @return the row type
         */
        @Override
        public int getItemViewType(int position) {
            // Positions outside the switch keep 0, which is VIEW_TYPE_PICTURE.
            int viewType = 0;
            switch (position) {
                case PICTURE_ROW:
                    viewType = VIEW_TYPE_PICTURE;
                    break;
                case NAME_HEADER:
                case LOCATION_HEADER:
                case CONTACT_HEADER:
                    viewType = VIEW_TYPE_HEADER;
                    break;
                case FIRST_NAME_ROW:
                case LAST_NAME_ROW:
                case EMAIL_ROW:
                case PHONE_ROW:
                case ADDRESS_ROW:
                case ZIP_ROW:
                    viewType = VIEW_TYPE_DATA_ENTRY;
                    break;
                case SETTINGS_HEADER:
                    // With no profile this position lies past getCount, which is 10, so in
                    // practice it is bound as a header.
                    viewType = (hasProfile ? VIEW_TYPE_HEADER : VIEW_TYPE_BUTTON);
                    break;
                case TAGS_BUTTON_ROW:
                    viewType = VIEW_TYPE_INLINE_BUTTON;
                    break;
                case RESET_PASSCODE_ROW:
                    // With a passcode the row is the inline reset button. Without one it is the
                    // full-width button row, which getView fills with the delete action because it
                    // is the last shown row.
                    viewType = ((retrievedProfile.isHasPasscode()) ? VIEW_TYPE_INLINE_BUTTON :
                            VIEW_TYPE_BUTTON);
                    break;
                case DELETE_BUTTON_ROW:
                    viewType = VIEW_TYPE_BUTTON;
                    break;
                default:
                    break;
            }
            return viewType;
        }

        /**
         * Get the view for a particular row in the table.
         *
         * @param position the position of the view to be built
         * @param convertView the view to re-use if possible
         * @param parent the parent view used in layout inflation
         * @return the built view
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each branch reuses convertView only as its own type. The view type count keeps the
            // ListView from passing a view of a different type.
            int rowType = getItemViewType(position);
            ImageLoader imageLoader;
            InputViewHolder inputHolder;
            InlineButtonViewHolder inlineButtonViewHolder;
            ButtonViewHolder buttonViewHolder;
            switch (rowType) {
                case VIEW_TYPE_PICTURE:
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.profile_page_picture, parent,
                                false);
                    }

                    // The fragment's photo fields are re-pointed to the views of whichever picture
                    // row was bound last, and removePicture and onActivityResult use those views.
                    profilePhoto = (CircularImageView) convertView.findViewById(
                            R.id.profile_picture);
                    profilePhoto.setBorderColor(Color.parseColor("#F5F5F5"));
                    profilePhoto.setBorderWidth(4);
                    coverPhoto = (ImageView) convertView.findViewById(
                            R.id.profile_cover_photo);

                    // Priority for each image: a forced placeholder after delete, then a bitmap
                    // picked on this device, then the server image loaded by the image loader.
                    // With none of these the view keeps its current image.
                    if (removePhotos) {
                        coverPhoto.setImageDrawable(
                                getResources().getDrawable(R.drawable.photo_placeholder));
                        coverPhoto.setScaleType(ImageView.ScaleType.CENTER);
                    } else if (selectedCoverPhoto != null) {
                        coverPhoto.setImageBitmap(selectedCoverPhoto);
                    } else if (retrievedProfile != null &&
                            retrievedProfile.getCoverPhotoUrl() != null &&
                            !retrievedProfile.getCoverPhotoUrl().equalsIgnoreCase("")) {
                        String url = CommonUtilities.getBaseUrl(getContext()) + "api/image/" +
                                retrievedProfile.getCoverPhotoUrl();
                        imageLoader = CommonUtilities.getImageLoader(getContext());
                        imageLoader.displayImage(url, coverPhoto, new DisplayImageOptions.Builder()
                                .cacheInMemory(true)
                                .cacheOnDisc(true)
                                .showImageOnLoading(null)
                                .build(),
                                new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view,
                                            Bitmap loadedImage) {
                                        coverPhoto.setScaleType(
                                                ImageView.ScaleType.CENTER_CROP);
                                    }
                                });
                    }

                    coverPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideKeyboard();
                            // The array size follows the has* flag, so that the indexes line up
                            // with the cases in handlePictureOptions. For example, with a cover
                            // photo there are 4 options and "Remove Picture" sits at index 2.
                            String[] options = new String[(hasCoverPhoto ? 4 : 3)];
                            options[0] = "Select from gallery";
                            options[1] = "Take picture";
                            if (hasCoverPhoto) {
                                options[2] = "Remove Picture";
                                options[3] = "Cancel";
                            } else {
                                options[2] = "Cancel";
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    getContext());
                            builder.setTitle("Add a cover photo")
                                    .setItems(options, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The slot type is passed through so that the later
                                            // activity result knows which image to replace.
                                            handlePictureOptions(dialog, which, COVER_PHOTO);
                                        }
                                    });
                            builder.create();
                            builder.show();
                        }
                    });

                    if (removePhotos) {
                        profilePhoto.setImageDrawable(
                                getResources().getDrawable(R.drawable.checkin_profile_placeholder));
                    } else if (selectedProfilePhoto != null) {
                        profilePhoto.setImageBitmap(selectedProfilePhoto);
                    } else if (retrievedProfile != null &&
                            retrievedProfile.getProfilePhotoUrl() != null &&
                            !retrievedProfile.getProfilePhotoUrl().equalsIgnoreCase("")) {
                        String url = CommonUtilities.getBaseUrl(getContext()) + "api/image/" +
                                retrievedProfile.getProfilePhotoUrl();
                        imageLoader = CommonUtilities.getImageLoader(getContext());
                        imageLoader.displayImage(url, profilePhoto,
                                new DisplayImageOptions.Builder()
                                        .cacheInMemory(true)
                                        .cacheOnDisc(true)
                                        .showImageOnLoading(null)
                                        .build()
                        );
                    }

                    profilePhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideKeyboard();
                            String[] options = new String[(hasProfilePhoto ? 4 : 3)];
                            options[0] = "Select from gallery";
                            options[1] = "Take picture";
                            if (hasProfilePhoto) {
                                options[2] = "Remove Picture";
                                options[3] = "Cancel";
                            } else {
                                options[2] = "Cancel";
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle("Add a profile picture")
                                    .setItems(options, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            handlePictureOptions(dialog, which, PROFILE_PHOTO);
                                        }
                                    });
                            builder.create();
                            builder.show();
                        }
                    });

                    // Cleared after both images are bound, so later binds go back to the selected
                    // bitmap or the server image.
                    removePhotos = false;
                    break;
                case VIEW_TYPE_HEADER:
                    HeaderViewHolder holder;
                    // A recycled header keeps its holder in the tag, so only the title text
                    // changes per position.
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.edit_table_header, parent, false);
                        holder = new HeaderViewHolder();
                        holder.title = convertView.findViewById(R.id.edit_header_title);
                        convertView.setTag(holder);
                    } else {
                        holder = (HeaderViewHolder)convertView.getTag();
                    }

                    switch (position) {
                        case NAME_HEADER:
                            holder.title.setText(R.string.profile_name_header);
                            break;
                        case CONTACT_HEADER:
                            holder.title.setText(R.string.profile_contact_header);
                            break;
                        case LOCATION_HEADER:
                            holder.title.setText(R.string.profile_address_header);
                            break;
                        case SETTINGS_HEADER:
                            holder.title.setText(R.string.profile_settings_header);
                            break;
                    }
                    break;
                case VIEW_TYPE_DATA_ENTRY:
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.edit_table_input_row, parent,
                                false);
                        inputHolder = new InputViewHolder();
                        inputHolder.label = convertView.findViewById(R.id.edit_table_input_label);
                        inputHolder.input = convertView.findViewById(R.id.edit_table_input_field);
                        inputHolder.helpIcon = convertView.findViewById(
                                R.id.edit_table_input_help);
                        convertView.setTag(inputHolder);
                    } else {
                        inputHolder = (InputViewHolder)convertView.getTag();
                    }

                    // The divider is looked up on each bind rather than held, and each row sets
                    // its visibility explicitly.
                    View divider = convertView.findViewById(R.id.edit_table_input_divider);
                    // A recycled row may have been the phone or zip row: drop the formatter, length
                    // limit and input type that row set.
                    inputHolder.input.removeTextChangedListener(inputHolder.phoneWatcher);
                    inputHolder.input.setFilters(new InputFilter[0]);
                    inputHolder.input.setInputType(InputType.TYPE_CLASS_TEXT);

                    switch (position) {
                        case FIRST_NAME_ROW:
                            inputHolder.helpIcon.setVisibility(View.GONE);
                            inputHolder.label.setText(R.string.profile_first_name_label);
                            divider.setVisibility(View.VISIBLE);
                            if (retrievedProfile != null && retrievedProfile.getFirstName() != null
                                    && !retrievedProfile.getFirstName().equalsIgnoreCase("")) {
                                inputHolder.input.setText(retrievedProfile.getFirstName());
                            } else {
                                inputHolder.input.setText("");
                            }
                            inputHolder.input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                            inputHolder.input.setHint(R.string.field_hint_required);
                            inputHolder.input.setOnFocusChangeListener(new View.OnFocusChangeListener(){
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (!hasFocus) {
                                        EditText fieldInput = (EditText)v;
                                        // The comparison ignores case. Typing "ann" over a stored
                                        // "Ann" does not mark a change, but the new text is still
                                        // stored. A stored null always counts as changed.
                                        if (!fieldInput.getText().toString().equalsIgnoreCase(
                                                retrievedProfile.getFirstName())) {
                                            dataChanged = true;
                                        }
                                        retrievedProfile.setFirstName(fieldInput.getText()
                                                .toString());
                                    }
                                }
                            });
                            break;
                        case LAST_NAME_ROW:
                            inputHolder.helpIcon.setVisibility(View.GONE);
                            inputHolder.label.setText(R.string.profile_last_name_label);
                            divider.setVisibility(View.GONE);
                            if (retrievedProfile != null && retrievedProfile.getLastName() != null
                                    && !retrievedProfile.getLastName().equalsIgnoreCase("")) {
                                inputHolder.input.setText(retrievedProfile.getLastName());
                            } else {
                                inputHolder.input.setText("");
                            }
                            inputHolder.input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                            inputHolder.input.setHint(R.string.field_hint_required);
                            inputHolder.input.setOnFocusChangeListener(new View.OnFocusChangeListener(){
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (!hasFocus) {
                                        EditText fieldInput = (EditText)v;
                                        if (!fieldInput.getText().toString().equalsIgnoreCase(
                                                retrievedProfile.getLastName())) {
                                            dataChanged = true;
                                        }
                                        retrievedProfile.setLastName(fieldInput.getText().toString());
                                    }
                                }
                            });
                            break;
                        case PHONE_ROW:
                            inputHolder.label.setText(R.string.profile_phone_label);
                            divider.setVisibility(View.GONE);
                            if (retrievedProfile != null &&
                                    retrievedProfile.getPhoneNumber() != null &&
                                    !retrievedProfile.getPhoneNumber().equalsIgnoreCase("")) {
                                // Stored numbers longer than 14 characters lose their first three
                                // characters for display, so they fit the 14-character length
                                // filter set below. A number of 14 characters or fewer is shown
                                // whole.
                                if (retrievedProfile.getPhoneNumber().length() > 14) {
                                    String numberMinusCountry = retrievedProfile.getPhoneNumber()
                                            .substring(3);
                                    inputHolder.input.setText(numberMinusCountry);
                                } else {
                                    inputHolder.input.setText(retrievedProfile.getPhoneNumber());
                                }


                                // The help icon appears only for a stored, unverified number, and
                                // its alert tells the user to save again to get verified.
                                if (retrievedProfile.isPhoneVerified()) {
                                    inputHolder.helpIcon.setVisibility(View.GONE);
                                } else {
                                    inputHolder.helpIcon.setVisibility(View.VISIBLE);
                                    inputHolder.helpIcon.setOnClickListener(
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    AlertDialog.Builder builder =
                                                            new AlertDialog.Builder(getContext());
                                                    builder.setMessage("Looks like your phone " +
                                                            "number is not verified. Make sure " +
                                                            "you have entered the correct mobile " +
                                                            "number and touch the Update " +
                                                            "Profile button to verify your " +
                                                            "phone number.");
                                                    builder.setCancelable(true);
                                                    builder.setPositiveButton(
                                                            "OK",
                                                            new DialogInterface
                                                                    .OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    dialog.cancel();
                                                                }
                                                            });
                                                    AlertDialog alert = builder.create();
                                                    alert.show();
                                                }
                                            });
                                }
                            } else {
                                inputHolder.input.setText("");
                            }
                            // The formatted text is compared with the stored number. Formatting
                            // alone can therefore mark the field as changed when it differs from
                            // the stored characters.
                            inputHolder.input.setOnFocusChangeListener(
                                    new View.OnFocusChangeListener() {
                                        @Override
                                        public void onFocusChange(View v, boolean hasFocus) {
                                            if (!hasFocus) {
                                                EditText fieldInput = (EditText)v;
                                                if (!fieldInput.getText().toString()
                                                        .equalsIgnoreCase(retrievedProfile.getPhoneNumber()
                                                        )) {
                                                    dataChanged = true;
                                                }
                                                retrievedProfile.setPhoneNumber(
                                                        fieldInput.getText().toString());
                                            }
                                        }
                                    });
                            // Views are recycled, so the watcher is kept on the holder and removed
                            // with the input filters when the row is bound again.
                            inputHolder.phoneWatcher = new PhoneNumberFormattingTextWatcher();
                            inputHolder.input.addTextChangedListener(inputHolder.phoneWatcher);
                            inputHolder.input.setInputType(InputType.TYPE_CLASS_PHONE);
                            inputHolder.input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                            // Any earlier filters are replaced, and the limit of 14 characters
                            // caps what the formatting watcher can produce.
                            inputHolder.input.setFilters(new InputFilter[] {
                                    new InputFilter.LengthFilter(14)});
                            break;
                        case EMAIL_ROW:
                            inputHolder.helpIcon.setVisibility(View.GONE);
                            inputHolder.label.setText(R.string.profile_email_label);
                            divider.setVisibility(View.VISIBLE);
                            if (retrievedProfile != null && retrievedProfile.getEmail() != null
                                    && !retrievedProfile.getEmail().equalsIgnoreCase("")) {
                                inputHolder.input.setText(retrievedProfile.getEmail());
                            } else {
                                inputHolder.input.setText("");
                            }

                            inputHolder.input.setHint(R.string.field_hint_required);
                            inputHolder.input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                            inputHolder.input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (!hasFocus) {
                                        EditText fieldInput = (EditText)v;
                                        if (!fieldInput.getText().toString().equalsIgnoreCase(
                                                retrievedProfile.getEmail())) {
                                            dataChanged = true;
                                        }
                                        retrievedProfile.setEmail(fieldInput.getText().toString());
                                    }
                                }
                            });
                            break;
                        case ADDRESS_ROW:
                            inputHolder.helpIcon.setVisibility(View.GONE);
                            inputHolder.label.setText(R.string.profile_street_label);
                            divider.setVisibility(View.VISIBLE);
                            if (retrievedProfile != null
                                    && retrievedProfile.getStreetAddress() != null &&
                                    !retrievedProfile.getStreetAddress().equalsIgnoreCase("")) {
                                inputHolder.input.setText(retrievedProfile.getStreetAddress());
                            } else {
                                inputHolder.input.setText("");
                            }
                            inputHolder.input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                            inputHolder.input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (!hasFocus) {
                                        EditText fieldInput = (EditText)v;
                                        if (!fieldInput.getText().toString().equalsIgnoreCase(
                                                retrievedProfile.getStreetAddress())) {
                                            dataChanged = true;
                                        }
                                        retrievedProfile.setStreetAddress(fieldInput.getText()
                                                .toString());
                                    }
                                }
                            });
                            break;
                        case ZIP_ROW:
                            inputHolder.helpIcon.setVisibility(View.GONE);
                            inputHolder.label.setText(R.string.profile_zip_label);
                            divider.setVisibility(View.GONE);
                            if (retrievedProfile != null &&
                                    retrievedProfile.getPostalCode() != null &&
                                    !retrievedProfile.getPostalCode().equalsIgnoreCase("")) {
                                inputHolder.input.setText(retrievedProfile.getPostalCode());
                            } else {
                                inputHolder.input.setText("");
                            }
                            inputHolder.input.setOnFocusChangeListener(
                                    new View.OnFocusChangeListener() {
                                        @Override
                                        public void onFocusChange(View v, boolean hasFocus) {
                                            if (!hasFocus) {
                                                EditText fieldInput = (EditText)v;
                                                if (!fieldInput.getText().toString()
                                                        .equalsIgnoreCase(retrievedProfile.getPostalCode()
                                                        )) {
                                                    dataChanged = true;
                                                }
                                                retrievedProfile.setPostalCode(
                                                        fieldInput.getText().toString());
                                            }
                                        }
                                    });
                            // The zip field takes at most 5 digits. The reset block above removes
                            // this limit when the view is reused for another field.
                            inputHolder.input.setFilters(
                                    new InputFilter[]{new InputFilter.LengthFilter(5)});
                            inputHolder.input.setInputType(InputType.TYPE_CLASS_NUMBER);
                            break;
                    }
                    break;
                case VIEW_TYPE_BUTTON:
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.edit_table_button_row, parent,
                                false);
                        buttonViewHolder = new ButtonViewHolder();
                        buttonViewHolder.actionButton =
                                convertView.findViewById(R.id.edit_table_button);
                        convertView.setTag(buttonViewHolder);
                    } else {
                        buttonViewHolder = (ButtonViewHolder)convertView.getTag();
                    }

                    // The button row hides its own divider in every case.
                    convertView.findViewById(R.id.edit_table_button_divider).setVisibility(View.GONE);
                    switch (position) {
                        // Both positions get the delete action. RESET_PASSCODE_ROW reaches this
                        // view type only when the profile has no passcode, and it is then the last
                        // row.
                        case DELETE_BUTTON_ROW:
                            // fall through
                        case RESET_PASSCODE_ROW:
                            buttonViewHolder.actionButton.setText(R.string.profile_delete_button_label);
                            buttonViewHolder.actionButton.setTextColor(Color.RED);
                            buttonViewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AlertDialog.Builder builder =
                                            new AlertDialog.Builder(getContext());
                                    builder.setMessage("Are you sure you want to delete your " +
                                            "profile?");
                                    builder.setCancelable(true);
                                    builder.setPositiveButton(
                                            "OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    // The confirm dialog is closed first, and
                                                    // deleteProfile ignores the tap if a request is
                                                    // already running.
                                                    deleteProfile();
                                                }
                                            });
                                    builder.setNegativeButton(
                                            "Cancel",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }

                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            });
                            break;
                    }
                    break;
                case VIEW_TYPE_INLINE_BUTTON:
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.edit_table_inline_button_row,
                            parent, false);
                        inlineButtonViewHolder = new InlineButtonViewHolder();
                        inlineButtonViewHolder.topDivider = convertView.findViewById(
                                R.id.edit_table_inline_button_divider);
                        inlineButtonViewHolder.inlineButton = convertView.findViewById(
                                R.id.edit_table_inline_button);
                        convertView.setTag(inlineButtonViewHolder);
                    } else {
                        inlineButtonViewHolder = (InlineButtonViewHolder)convertView.getTag();
                    }

                    // The inline rows differ only in label, action and top divider. The reset row
                    // shows the divider and the tags row hides it.
                    switch (position) {
                        case RESET_PASSCODE_ROW:
                            inlineButtonViewHolder.inlineButton.setText(R.string.reset_passcode_label);
                            inlineButtonViewHolder.inlineButton.setTextColor(Color.BLACK);
                            inlineButtonViewHolder.inlineButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    resetPasscode();
                                }
                            });
                            inlineButtonViewHolder.topDivider.setVisibility(View.VISIBLE);
                            break;
                        case TAGS_BUTTON_ROW:
                            // The title comes from the home configuration when it is available.
                            // Otherwise it stays "My Interests".
                            HomeInfo homeInfo = ConfigurationManager.getInstance(getContext())
                                    .getHomeInfo();
                            String tagsTitle = "My Interests";
                            if (homeInfo != null) {
                                tagsTitle = homeInfo.getTags_title();
                            }

                            inlineButtonViewHolder.inlineButton.setText(tagsTitle);
                            inlineButtonViewHolder.inlineButton.setTextColor(Color.BLACK);
                            inlineButtonViewHolder.inlineButton.setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(getContext(),
                                                TagsActivity.class);
                                            // The current end user id is passed to TagsActivity.
                                            // This row is shown only when hasProfile is true,
                                            // which means the id was non-empty.
                                            intent.putExtra(TagsActivity.TAGS_END_USER_ID,
                                                    retrievedProfile.getEndUserId());
                                            startActivity(intent);
                                        }
                                    });
                            inlineButtonViewHolder.topDivider.setVisibility(View.GONE);
                            break;
                    }
            }

            return convertView;
        }
    }

    /**
     * Perform the task of resetting the passcode.
     */
    private class EndUserPasscodeResetTask extends AsyncTask<String, Void, String> {
        URL url;
        Context context;
        private boolean timedOut = false;

        /**
         * Create the task.
         *
         * @param endUserId the ID of the end_user profile to be queried
         * @param requestingContext the context calling the task
         */
        EndUserPasscodeResetTask(String endUserId, Context requestingContext) {
            // The URL is built once, here on the calling thread. On a malformed URL the error is
            // logged and url and context stay null.
            try {
                String endpoint = CommonUtilities.getBaseUrl(requestingContext);
                AppObject currentApp = ((ApplicationHandler)requestingContext
                        .getApplicationContext()).getCurrentApp();
                // The app id and user id go in as query parameters without encoding, for example
                // "api/user/reset?app_id=<appId>&id=<userId>".
                url = new URL(
                    endpoint + "api/user/reset?app_id=" + currentApp.getAppId() + "&id=" +
                            endUserId);
                context = requestingContext;
            } catch (MalformedURLException e) {
                CommonUtilities.logException(requestingContext, e);
            }
        }

        /**
         * Request the passcode reset from the server.
         *
         * @param params There are no params passed.
         * @return the data string returned from the server.
         */
        @Override
        protected String doInBackground(String... params) {
            // The 10-second limit applies separately to connecting and to each read.
            int TIMEOUT = 10000;
            String result = null;
            this.timedOut = false;

            try {
                URLConnection conn = url.openConnection();
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                InputStream in = new BufferedInputStream(conn.getInputStream());

                try {
                    final String DEFAULT_ENCODING = "UTF-8";
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in,
                            DEFAULT_ENCODING), 8);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    result = sb.toString();
                } catch (IOException e) {
                    CommonUtilities.logException(context, e);
                } finally {
                    in.close();
                }
            } catch (SocketTimeoutException e) {
                // A timeout, a FileNotFoundException or any other IOException leaves result null,
                // and onPostExecute treats all of them the same way.
                this.timedOut = true;
            } catch (FileNotFoundException e) {
                // Do nothing here, or do something if absolutely necessary
            } catch (IOException e) {
                CommonUtilities.logException(context, e);
            }

            return result;
        }

        /**
         * Update the UI.
         *
         * @param result the data returned by the reset request
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // timedOut() dismisses the progress dialog and shows the connection alert, so both
            // branches close the dialog.
            if (this.timedOut || result == null) {
                timedOut();
            } else {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                // The email message is shown only when the server answered the reset request.
                if (!getActivity().isFinishing()) {
                    // Uses the context captured in the constructor, not getContext(), to build the
                    // alert.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("Check your email to complete the giving passcode reset " +
                            "process.");
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

    /**
     * UI reference cell for an inline button row
     */
    private static class InlineButtonViewHolder {
        Button inlineButton;
        View topDivider;
    }

    /**
     * UI reference cell for an edit table button cell
     */
    private static class ButtonViewHolder {
        Button actionButton;
    }

    /**
     * Holder to easily reference UI input fields.
     */
    private static class InputViewHolder {
        TextView label;
        EditText input;
        ImageView helpIcon;
        /**
         * The phone row's formatting watcher is kept with the holder so that the next bind can
         * remove it from the shared EditText.
         */
        PhoneNumberFormattingTextWatcher phoneWatcher;
    }

    /**
     * Easy reference to header fields.
     */
    private static class HeaderViewHolder {
        /**
         * Header rows change only this title.
         */
        TextView title;
    }
}
