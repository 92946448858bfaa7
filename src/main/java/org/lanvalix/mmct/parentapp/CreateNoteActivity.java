/*
 * Lets a parent write or edit a note, with an optional image, for one calendar event of one child.
 * onCreate reads the event and child from the launching intent and sorts the event type into 0, 1
 * or 2. getEventNote then loads any existing note from the portal into mEventNote. The camera,
 * picker and remove controls change that note's local path and the isRemove flag, and saveNote
 * sends the URL-encoded text, the note and the flag back before finishing. mEventNote stays null
 * until the load returns or a picker result takes the restored note; viewing the image, taking a
 * photo and saving do nothing while it is null.
 */
package org.lanvalix.mmct.parentapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pccw.hktedu.parentapp.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.Event;
import org.lanvalix.mmct.parentapp.model.EventNote;
import org.lanvalix.mmct.parentapp.model.portal.DefaultPortalCallback;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.Constants;
import org.lanvalix.mmct.parentapp.utils.DialogUtils;
import org.lanvalix.mmct.parentapp.utils.FileUtils;

import pub.devrel.easypermissions.EasyPermissions;

public class CreateNoteActivity extends Activity implements View.OnClickListener, RequestListener, ParentApp.ParentAppListener{

    private ImageView ivSelectedImage;
    private ImageView ivRemoveImage;
    /**
     * Set when the user removes the attachment and cleared when a photo is taken or picked;
     * saveNote sends it to the portal, and getEventNote skips loading the image while it is set.
     */
    private boolean isRemove = false;
    private EditText etTitle, etContent;
    private TextView tvTitle;
    private Event mEvent;
    private Child mChild;
    private Dialog mLoadingDialog;
    /**
     * mEventNote is the note being edited and sent on save. mSaveNote is the copy read back from
     * saved state, which replaces the loaded note so that unsaved local changes survive
     * recreation.
     */
    private EventNote mEventNote, mSaveNote;

    /**
     * Sent with both the load and the save: 1 for the EVENT_TYPE_1 types, 2 for EVENT_TYPE_2, and
     * 0 for any other type or when no event was passed.
     */
    private int mEventType = 0;

    private final String[] EVENT_TYPE_0 = new String[]{"holiday", "school", "noclassday", "academic"};
    private final String[] EVENT_TYPE_1 = new String[]{"course", "class", "grade", "personal"};
    private final String[] EVENT_TYPE_2 = new String[]{"activity"};

    @Override
    protected void onCreate(Bundle savedInstanceStat){
        super.onCreate(savedInstanceStat);

        if(savedInstanceStat != null){
            // Saved as mEventNote in onSaveInstanceState. It is held apart here because the reload
            // in getEventNote has not run yet and must choose between this copy and the server's.
            mSaveNote = savedInstanceStat.getParcelable("key.event.note");
            isRemove = savedInstanceStat.getBoolean("key.remove");
        }

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.hint_event_detail_note);
        setContentView(R.layout.activity_create_note);

        ivSelectedImage = findViewById(R.id.iv_selected_image);
        ivRemoveImage = findViewById(R.id.iv_remove_attach);
        etTitle = findViewById(R.id.et_title);
        etContent = findViewById(R.id.et_content);
        tvTitle = findViewById(R.id.tv_title);

        findViewById(R.id.tv_save).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.ib_camera).setOnClickListener(this);
        findViewById(R.id.ib_photo).setOnClickListener(this);
        findViewById(R.id.ib_help).setOnClickListener(this);
        findViewById(R.id.iv_remove_attach).setOnClickListener(this);

        mEvent = getIntent().getParcelableExtra("key.calendar.event");

        if(mEvent != null){
            // Only preset here; saveNote sends the text of etContent, not etTitle.
            etTitle.setText(mEvent.getName(this) + " - note");

            // The loops don't stop at a match, but the two arrays share no entry, so at most one
            // of them sets mEventType; for example, "grade" gives 1 and "activity" gives 2.
            for(int i = 0, length = EVENT_TYPE_1.length; i < length; i++){
                if(EVENT_TYPE_1[i].equals(mEvent.getType())){
                    mEventType = 1;
                }
            }

            for(int i = 0, length = EVENT_TYPE_2.length; i < length; i++){
                if(EVENT_TYPE_2[i].equals(mEvent.getType())){
                    mEventType = 2;
                }
            }
        }

        // Without both an event and a child, getEventNote makes no request and mEventNote stays
        // null.
        mChild = getIntent().getParcelableExtra("key.child");

        // mEventNote is assigned in this load's callbacks, or from a kept note on a picker result,
        // and is otherwise null until the load returns.
        getEventNote();

        ivSelectedImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if(mEventNote == null){
                    return;
                }
                Intent intent = new Intent(CreateNoteActivity.this, MediaBrowserActivity.class);
                // A fresh camera or picker image is opened from its local path; otherwise the
                // server attachment is opened.
                intent.putExtra("key.url", TextUtils.isEmpty(mEventNote.getLocalPath()) ? mEventNote.getAttachment() : mEventNote.getLocalPath());
                intent.putExtra("key.display.resolution", 1000);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.create_note, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item){
        int id = item.getItemId();
        switch(id){
            case R.id.action_event_note_create:
                saveNote();
                return true;
            case android.R.id.home:
                // Up reports RESULT_CANCELED; a successful save also finishes without setting a
                // result.
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        // mEventNote carries any local image path not yet saved, so it comes back as mSaveNote.
        outState.putParcelable("key.event.note", mEventNote);
        outState.putBoolean("key.remove", isRemove);
        outState.putParcelable("key.child", mChild);
        outState.putParcelable("key.calendar.event", mEvent);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode){
            // Result of the picker started with REQUEST_CODE_PICK_PHOTO from ib_photo.
            case Constants.REQUEST_CODE_PICK_PHOTO:
                // After recreation the result comes before the reload, so the kept note takes it.
                if(mEventNote == null){
                    mEventNote = mSaveNote;
                }
                if(resultCode == Activity.RESULT_OK && data != null && mEventNote != null){
                    isRemove = false;
                    final Uri uri = data.getData();
                    File file;
                    // Up to Android 9 the picked file is read directly, newer versions copy it to a swap file
                    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P){
                        file = FileUtils.getInstance().getUriFile(this, uri);
                    }else{
                        file = FileUtils.getInstance().saveSwapImage(this, uri);
                    }
                    // The picked image becomes the note's local path, so the preview,
                    // MediaBrowserActivity and saveNote all use it in place of the server
                    // attachment.
                    mEventNote.setLocalPath(file.getAbsolutePath());
                    // This activity is passed as the listener, so onResourceReady shows the remove
                    // button once the image has loaded.
                    CommonUtils.loadImage(this, ivSelectedImage, mEventNote.getLocalPath(), etTitle.getMeasuredWidth(), true, this);
                }
                break;
            case Constants.REQUEST_CODE_TAKE_PHOTO:
                if(resultCode == Activity.RESULT_OK){
                    // onClick stored the path on mEventNote before the camera launched, so the
                    // taken photo is read back from it here; clearing isRemove means saveNote no
                    // longer sends a removal.
                    if(mEventNote != null && !TextUtils.isEmpty(mEventNote.getLocalPath())){
                        isRemove = false;
                        CommonUtils.loadImage(this, ivSelectedImage, mEventNote.getLocalPath(), etTitle.getMeasuredWidth(), true, this);
                    }
                }
                break;
        }
    }

    /**
     * Shows a non-cancelable progress dialog while the portal loads the note for this event, child
     * and event type; both callbacks dismiss it.
     */
    private void getEventNote(){
        if(mEvent != null && mChild != null){
            mLoadingDialog = ProgressDialog.show(this, null, null, true, false);
            mLoadingDialog.setContentView(R.layout.progressdialog);

            ParentApp.getPortalAdapter().getCalNote(mEvent.getId(), mChild.getUserId(), mEventType, new DefaultPortalCallback<EventNote>(this){
                @Override
                public void onSuccess(EventNote o){
                    if(o != null){
                        tvTitle.setText(R.string.hint_event_detail_edit_note);
                        // A restored note keeps the text restored in the editor and its unsaved
                        // local image in the preview.
                        if(mSaveNote != null){
                            mEventNote = mSaveNote;
                        } else {
                            mEventNote = o;
                        }
                        // saveNote URL-encodes the text, so it is decoded before display and the
                        // cursor goes to its end. After recreation the editor already holds the
                        // restored text, so that text is left as it is.
                        if(mSaveNote == null && !TextUtils.isEmpty(o.getNote())){

                            try{
                                final String note = URLDecoder.decode(o.getNote(), "UTF-8");
                                etContent.setText(note);
                                etContent.setSelection(note.length());
                            } catch (UnsupportedEncodingException e){
                                e.printStackTrace();
                            }
                        }

                        // A local image wins over the server attachment, and the last boolean
                        // passed says whether a local path is set.
                        final String image = TextUtils.isEmpty(mEventNote.getLocalPath()) ? o.getAttachment() : mEventNote.getLocalPath();
                        if(!isRemove && !TextUtils.isEmpty(image)){
                            CommonUtils.loadImage(CreateNoteActivity.this, ivSelectedImage, image, etTitle.getMeasuredWidth(), !TextUtils.isEmpty(mEventNote.getLocalPath()), CreateNoteActivity.this);
                        }
                    } else{
                        // No note exists yet, so an empty one is created, unless a picker result
                        // already took the kept note, and the heading keeps its new-note text.
                        if(mEventNote == null){
                            mEventNote = new EventNote();
                        }
                    }

                    DialogUtils.dismiss(mLoadingDialog);
                }

                @Override
                public void onFailure(int errorCode, String message){
                    // The base callback's own failure handling runs first, and mEventNote is not
                    // assigned, so on a first load the note cannot be saved.
                    super.onFailure(errorCode, message);
                    DialogUtils.dismiss(mLoadingDialog);
                }
            });
        }
    }

    /**
     * Does nothing until a note exists. The text is URL-encoded as UTF-8 to match the decoding in
     * getEventNote. On success the activity finishes; on failure it stays open with the edited
     * text, so the user can save again.
     */
    private void saveNote(){
        if(mEvent != null && mChild != null && mEventNote != null){
            mLoadingDialog = ProgressDialog.show(this, null, null, true, false);
            mLoadingDialog.setContentView(R.layout.progressdialog);

            try{
                final String note = URLEncoder.encode(etContent.getText().toString(), "UTF-8");
                mEventNote.setNote(note);
            } catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }

            // The argument order differs from getCalNote: here the event type comes before the
            // user ID.
            ParentApp.getPortalAdapter().saveCalNote(mEvent.getId(), mEventType, mChild.getUserId(), mEventNote, isRemove, new DefaultPortalCallback<String>(this){
                @Override
                public void onSuccess(String message){
                    DialogUtils.dismiss(mLoadingDialog);
                    finish();
                }

                @Override
                public void onFailure(int errorCode, String message){
                    super.onFailure(errorCode, message);

                    DialogUtils.dismiss(mLoadingDialog);
                }
            });
        }
    }

    @Override
    public void onClick(View v){
        switch(v.getId()){
            case R.id.ib_camera:
                String[] perms = {Manifest.permission.CAMERA};
                // Without camera permission a request is made and this tap is dropped, so the user
                // must tap again after granting it.
                if(!EasyPermissions.hasPermissions(this, perms)){
                    EasyPermissions.requestPermissions(this, getResources().getString(R.string.label_permission_reminder), 0, perms);
                    return;
                }
                if(mEventNote == null){
                    return;
                }
                final Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The file is named by the current time in milliseconds, so each capture gets its
                // own cache file.
                File swapFile = FileUtils.getInstance().getCacheFile(System.currentTimeMillis() + ".jpg");
                if(!swapFile.exists()){
                    try {
                        swapFile.createNewFile();
                    } catch (IOException e){
                        e.printStackTrace();
                    }
                }
                // The path is stored before launch because the camera writes to this file and the
                // REQUEST_CODE_TAKE_PHOTO result reads the path back.
                mEventNote.setLocalPath(swapFile.getAbsolutePath());
                final Uri imageCaptureUri;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    imageCaptureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    imageCaptureUri = FileProvider.getUriForFile(this, "com.pccw.hktedu.parentapp.fileProvider", swapFile);
                } else {
                    imageCaptureUri = Uri.fromFile(swapFile);
                }

                imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageCaptureUri);
                startActivityForResult(imageCaptureIntent, Constants.REQUEST_CODE_TAKE_PHOTO);
                break;
            case R.id.ib_photo:
                final Intent intent = new Intent();
                // ACTION_OPEN_DOCUMENT exists only from Android 4.4.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                } else {
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                }
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, Constants.REQUEST_CODE_PICK_PHOTO);
                break;
            case R.id.ib_help:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.hint_event_detail_note_help_msg);
                builder.setPositiveButton(R.string.label_tooltips_ok, null);
                builder.create().show();
                break;
            case R.id.iv_remove_attach:
                if(mEventNote != null){
                    // Only the local path is cleared; the server attachment stays on the note, and
                    // the removal reaches the portal through isRemove in saveNote.
                    mEventNote.setLocalPath("");
                }
                ivSelectedImage.setImageDrawable(new BitmapDrawable(getResources()));
                isRemove = true;
                // onResourceReady shows the button again when another image loads.
                ivRemoveImage.setVisibility(View.GONE);
                break;
            case R.id.tv_cancel:
                finish();
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onException(Exception e, Object model, Target target, boolean isFirstResource){
        // Returning false lets Glide handle the failure itself, and the remove button is not shown
        // for it.
        return false;
    }

    @Override
    public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource){
        // Returning false still lets Glide set the image; showing the button here means it appears
        // only for an image that actually loaded.
        ivRemoveImage.setVisibility(View.VISIBLE);
        return false;
    }

    @Override
    public void onRenewLoginSession(boolean success, boolean isAppResume){
        // Only a failed session renewal closes the screen, and any unsaved note is dropped.
        if (!success){
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onNoRelation(Child child){
        finish();
    }

    @Override
    public void onForceUpgradeCheck(boolean isForceUpgrade){
        ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
    }
}
