/*
 * Lets the user edit a LocalBook's title, author, description and cover before sharing, starting
 * from the fields the book already has. A cover is taken by camera or picked from the gallery,
 * cropped into the file image, shown, and uploaded on a background thread. A successful upload
 * puts the returned URL into the book's main image. submit copies the form into the book, saves it
 * through HSQLDataMan and closes the screen. A background panel and the image selector cover the
 * submit button while a cover is being chosen.
 */
package com.tormevex.rtool.dushu;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormevex.publish.util.PublishImageHelper;
import com.tormevex.publish.view.ImageSelectorListener;
import com.tormevex.publish.view.PublishImageSelector;
import com.tormevex.rtool.EToolActivity;
import com.tormevex.rtool.R;
import com.tormevex.rtool.util.BitmapUtil;
import com.tormevex.rtool.util.FileUploader;
import com.tormevex.rtool.util.ToastUtil;
import com.tormevex.rtool.localbook.data.HSQLDataMan;
import com.tormevex.rtool.localbook.data.LocalBook;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 分享书
 */
public class EditShareBookActivity extends EToolActivity implements ImageSelectorListener {
    /**
     * Request codes tell camera, gallery and crop results apart in onActivityResult.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;
    private static final int REQUEST_CROP = 3;

    private TextView content;
    private TextView title;
    private ImageView addBookImage;
    private ImageView bookImage;
    private TextView author;
    View bgPanel;
    PublishImageSelector mImageSelector;
    View submitBtn;

    ProgressDialog progressDialog = null;
    private Handler waitHandler = new Handler();
    /**
     * Set to 1 after a successful upload and 0 otherwise. The upload thread writes it.
     */
    int uploadCount = 0;
    private int uploadBookCount = 0;
    /**
     * Local path of the last cropped picture; stays null until a crop decodes as a bitmap.
     */
    private String imgPath = null;
    String imgUrl = null;

    private boolean isFillImage = false;
    protected File image; // 照片文件
    private File bookPath = null;
    private String localPath;
    private Map<String, String> serverFileUrlMap = new HashMap<String, String>();
    int selectedPosition = -1;
    LocalBook localBook;
    private boolean isFirst = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.sharebook_new);
        // The launching Intent must carry a LocalBook under "localBook": later lines use it with
        // no null check.
        localBook = (LocalBook) getIntent().getSerializableExtra("localBook");
        // One target file per screen. The camera writes into it and the crop output overwrites it.
        image = new File(PublishImageHelper.getImageDir(this), PublishImageHelper.createImageFileName());

        bgPanel = findViewById(R.id.bgPanel);
        mImageSelector = (PublishImageSelector) findViewById(R.id.lv_choose_image);
        mImageSelector.setImageSelectorActionListener(this);

        submitBtn = findViewById(R.id.ok);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submit();
            }
        });

        content = (TextView) findViewById(R.id.content);
        title = (TextView) findViewById(R.id.title);
        author = (TextView) findViewById(R.id.author);

        if (!TextUtils.isEmpty(localBook.getAuthor())) {
            author.setText(localBook.getAuthor());
        }
        if (!TextUtils.isEmpty(localBook.getTitle())) {
            title.setText(localBook.getTitle());
        }
        if (!TextUtils.isEmpty(localBook.getDescripation())) {
            content.setText(localBook.getDescripation());
        }

        addBookImage = (ImageView) findViewById(R.id.addBookImage);
        if(!TextUtils.isEmpty(localBook.getMainImage())){
            addBookImage.setImageBitmap(BitmapUtil.loadBitmap(this, localBook.getMainImage()));
        }
        addBookImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageSelector();
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);

        // Tapping the dimmed background closes the selector and brings back the submit button.
        bgPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mImageSelector.setVisibility(View.GONE);
                bgPanel.setVisibility(View.GONE);
                submitBtn.setVisibility(View.VISIBLE);
            }
        });
    }

    public void showImageSelector() {
        // The submit button stays hidden while the selector is open.
        submitBtn.setVisibility(View.GONE);
        mImageSelector.setVisibility(View.VISIBLE);
        bgPanel.setVisibility(View.VISIBLE);
        PublishImageHelper.showSelector(this, mImageSelector);
    }

    final void submit() {
        localBook.setTitle(title.getText().toString());
        localBook.setDescripation(content.getText().toString());
        localBook.setAuthor(author.getText().toString());
        // When a picture was cropped, its local path becomes the main image, replacing any URL the
        // upload put there.
        if (!TextUtils.isEmpty(imgPath)) {
            localBook.setMainImage(imgPath);
        } else {
            localBook.setMainImage(localBook.getMainImage());
        }
        // Saves the edited book and closes the screen without setting a result.
        HSQLDataMan.getDbDataManager().updateLocalShareBookInfoTemp(localBook);
        finish();
    }

    @Override
    public void onPhotoTake() {
        Uri imageUri = Uri.fromFile(image);
        PublishImageHelper.takePhoto(this, imageUri, REQUEST_CAMERA);
    }

    @Override
    public void onImageSelect() {
        PublishImageHelper.pickImage(this, REQUEST_GALLERY);
    }

    @Override
    public void onImageCancel() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result skips everything, including the reset below, so the
        // selector stays open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CAMERA:
                    // Camera output is cropped in place: source and destination are the same file.
                    PublishImageHelper.cropImageFromPath(this, image.getAbsolutePath(), image.getAbsolutePath(), REQUEST_CROP);
                    break;
                case REQUEST_GALLERY:
                    if (data.getData() != null) {
                        PublishImageHelper.cropImageFromUri(this, data.getData(), image.getAbsolutePath(), REQUEST_CROP);
                    }
                    break;
                case REQUEST_CROP:
                    // The flags are set and the upload starts only when the cropped file decodes
                    // to a bitmap.
                    if (image != null) {
                        Bitmap bitmap = BitmapUtil.loadBitmap(this, image.getAbsolutePath());
                        if (bitmap != null) {
                            addBookImage.setImageBitmap(bitmap);
                            isFillImage = true;
                            imgPath = image.getAbsolutePath();
                            uploadImage();
                        }
                    }
                    break;
                default:
                    break;
            }
            bgPanel.setVisibility(View.GONE);
            mImageSelector.setVisibility(View.GONE);
            submitBtn.setVisibility(View.VISIBLE);
        }
    }

    final void showLoadingView(final String msg) {
        // waitHandler was created on the main thread, so posting lets the upload thread show the
        // dialog safely.
        waitHandler.post(new Runnable() {
            public void run() {
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.setMessage(msg);
                    progressDialog.show();
                }
            }
        });
    }

    private void showLoadingViewOnMainThread(final String msg) {
        // Shows the dialog directly, so the caller must already be on the main thread.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.setMessage(msg);
            progressDialog.show();
        }
    }

    public void uploadImage() {
        try {
            if (imgPath == null) {
                ToastUtil.show("图片不能为空");
                return;
            }
            // Reset before each upload, so a failed retry does not keep an earlier success.
            uploadCount = 0;
            final File file = new File(imgPath);
            final Map params = new HashMap();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    showLoadingView("正在上传图片，请稍等");
                    try {
                        // Blocks until the server answers, which is why it runs off the main
                        // thread. Only code "200" counts as success.
                        String jsonString = FileUploader.upload("http://files.example/filesystem/file.s", params, new File[]{file});
                        JSONObject jo = new JSONObject(jsonString);
                        String code = jo.optString("code");
                        if (!"200".equals(code)) {
                            uploadCount = 0;
                            dismissLoadingView();
                        } else {
                            imgUrl = jo.optString("file0");
                            if (imgUrl != null) {
                                localBook.setMainImage(imgUrl);
                            }
                            uploadCount = 1;
                            dismissLoadingView();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        uploadCount = 0;
                        dismissLoadingView();
                    }
                }

            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoadingView();
        }
    }

    final void dismissLoadingView() {
        // Posted to the same handler as the show, so it runs after any pending show and does not
        // leave the dialog open.
        waitHandler.post(new Runnable() {
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bookPath != null) {
            // Removes bookPath's file, if one was set, when the screen is destroyed.
            bookPath.delete();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is only cleared here; nothing else reads it on resume.
        if (isFirst){
            isFirst = false;
        }
    }
}
