/*
 * Shows a form for sharing a local e-book to the server, with a title, review text, cover image,
 * two-level category and an optional group. Choosing a book, either passed in the intent or picked
 * from a list dialog, shows its cover and uploads that cover in the background into imgUrl. It
 * also copies the book into bookPath through openLocalFileToFile and then uploads that copy,
 * storing the returned server address in serverFileUrlMap under the local path. A cover taken by
 * camera or picked from the gallery is cropped into the image file and then goes through the same
 * cover upload. After a confirm dialog, submit calls submitLocalBook only once both the cover URL
 * and the book's server address exist; the upload threads show and hide a shared progress dialog
 * by posting to waitHandler.
 */
package com.tormevex.rtool.dushu;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.publish.util.PublishImageHelper;
import com.tormevex.publish.view.ImageSelectorListener;
import com.tormevex.publish.view.PublishImageSelector;
import com.tormevex.rtool.EToolActivity;
import com.tormevex.rtool.R;
import com.tormevex.rtool.util.BitmapUtil;
import com.tormevex.rtool.util.FileUploader;
import com.tormevex.rtool.util.ImageLoader2;
import com.tormevex.rtool.util.ToastUtil;
import com.tormevex.rtool.localbook.data.EPubBookMgr;
import com.tormevex.rtool.localbook.data.HSQLDataMan;
import com.tormevex.rtool.localbook.data.LocalBook;
import com.tormevex.rtool.user.UserManager;
import com.tormevex.rtool.view.ConfirmDialog;
import com.tormevex.rtool.view.ListDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ShareBookActivity extends EToolActivity implements ImageSelectorListener {
    TextView bookSelectBtn; //书籍选择

    /**
     * Request codes for the camera, gallery and crop activities; onActivityResult matches on them
     * to chain camera or gallery into crop, then crop into the cover upload.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;
    private static final int REQUEST_CROP = 3;
    /**
     * One file is both the camera's output and the crop's output, so a photo is cropped in place;
     * onCreate gives it a fresh name under the publish image directory.
     */
    protected File image;
    private DuShuGroup group;
    private TextView content;
    ImageView bookImage;
    ImageView addBookImage;
    TextView title;
    /**
     * Starts as the intent extra and is then replaced by the LocalBook that openLocalFileToFile
     * returns; submit needs it to be non-null.
     */
    LocalBook localBook;
    TextView categoryText; //主分类
    TextView typeText; //次分类
    ProgressDialog progressDialog = null;
    private Handler waitHandler = new Handler();
    /**
     * Set to 1 by the upload thread on success and back to 0 on any failure or exception;
     * uploadBookCount does the same for the book upload.
     */
    int uploadCount = 0;
    int uploadBookCount = 0;
    /**
     * imgPath is the local cover file to upload, and imgUrl is the server address that submit
     * sends; clearing the cover resets both to null.
     */
    String imgPath = null;
    String imgUrl = null;
    /**
     * When true, the add/remove icon acts as "remove cover"; when false, it opens the image
     * selector.
     */
    boolean isFillImage = false;
    /**
     * Temporary file that openLocalFileToFile fills and uploadBook sends; onDestroy deletes it.
     */
    File bookPath = null;
    TextView quanziText;
    String localPath;
    /**
     * Synchronized because upload threads write to it while submit reads it on the UI thread; the
     * key is the local path at the time the upload started.
     */
    Map<String, String> serverFileUrlMap = Collections.synchronizedMap(new HashMap<String, String>());
    List<DuShuGroup> favorGroups;
    /**
     * Index into favorgroups followed by mygroups, the order used both by the group dialog and by
     * submit; -1 means no group, and submit then sends id 0.
     */
    int selectedPosition = -1;
    /**
     * Makes onResume request the group lists only the first time this activity instance resumes.
     */
    private boolean isFirst=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dushu_sharebook);

        // The file name is created once per activity, so every photo taken on this screen
        // overwrites the same file.
        image = new File(PublishImageHelper.getImageDir(this), PublishImageHelper.createImageName());
        group = (DuShuGroup) getIntent().getSerializableExtra("group");
        localBook = (LocalBook) getIntent().getSerializableExtra("localBook");
        //底色层
        bgPanel =  findViewById(R.id.bgPanel);
        //选取图片控件
        mImageSelector = (PublishImageSelector) findViewById(R.id.lv_choose_image);
        mImageSelector.setImageSelectorActionListener(this);

        findViewById(R.id.submitBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submission only runs after the user confirms this dialog, which warns about
                // mobile data use.
                final ConfirmDialog dialog = new ConfirmDialog(ShareBookActivity.this,"分享图书","分享图书可能会消耗一部分流量，确定上传吗?");

                dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void handle() {
                        submit();
                    }
                });

                dialog.show();
            }
        });

        content = (TextView) findViewById(R.id.content);
        title = (TextView) findViewById(R.id.title);
        addBookImage = (ImageView) findViewById(R.id.addBookImage);
        addBookImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Removing the cover clears both imgPath and imgUrl, so the next submit starts a
                // new upload and returns until a cover URL exists again.
                if (isFillImage) {
                    bookImage.setImageBitmap(null);
                    bookImage.setVisibility(View.GONE);
                    addBookImage.setImageResource(R.drawable.additem);
                    isFillImage = false;
                    imgUrl = null;
                    imgPath = null;

                } else {
                    //弹出图片选取
                    showImageSelector();

                }
            }
        });
        bookImage = (ImageView) findViewById(R.id.bookImage);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        categoryText = (TextView) findViewById(R.id.categoryText);
        typeText = (TextView) findViewById(R.id.typeText);
        bookSelectBtn = (TextView) findViewById(R.id.bookSelectBtn);


        categoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<String> lables = listDuShuCategorys();
                ListDialog dialog = new ListDialog(ShareBookActivity.this, lables);
                dialog.setItemClickListener(new ListDialog.ItemClickListener() {
                    @Override
                    public void click(int position, String name) {
                        categoryText.setText(name);
                        // Changing the main category resets the sub-category to the "all" entry,
                        // because the old sub-category may not belong to the new parent.
                        typeText.setText("全部");
                    }
                });

                dialog.show();
            }
        });

        typeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String category = categoryText.getText().toString();
                // The "all" placeholder means no main category is chosen, so no sub-category list
                // can be built.
                if ("全部".equalsIgnoreCase(category)) {
                    ToastUtil.show("请选择主分类");
                } else {
                    List<String> lables = listDuShuTypes(category);
                    ListDialog dialog = new ListDialog(ShareBookActivity.this, lables);
                    dialog.setItemClickListener(new ListDialog.ItemClickListener() {
                        @Override
                        public void click(int position, String name) {
                            typeText.setText(name);
                        }
                    });

                    dialog.show();
                }

            }
        });


        bookSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<String> lables = listLocalBook();
                ListDialog dialog = new ListDialog(ShareBookActivity.this, lables);
                dialog.setItemClickListener(new ListDialog.ItemClickListener() {
                    @Override
                    public void click(int position, String name) {
                        // Position 0 is the placeholder label that listLocalBook adds, not a book.
                        if ("点击选择本地图书".equalsIgnoreCase(name)) {
                            ToastUtil.show("请选择本地图书，然后分享");
                        } else {

                            try {
                                List<LocalBook> localbooks = HSQLDataMan.getDbDataManager().listLocalBooks();
                                // position - 1 skips that placeholder, so dialog index n maps to
                                // the (n-1)th database book, provided the list has not changed
                                // since the dialog was built.
                                LocalBook book = localbooks.get(position - 1);
                                localPath = book.getLocalPath();
                                Bitmap bitmap = BitmapUtil.loadBitmap(ShareBookActivity.this, book.getMainImage());
                                if (bitmap != null) {
                                    bookImage.setImageBitmap(bitmap);
                                    isFillImage = true;
                                    addBookImage.setImageResource(R.drawable.removeitem);
                                    bookImage.setVisibility(View.VISIBLE);
                                }

                                bookSelectBtn.setText(name);
                                title.setText(name);

                                // A cover upload starts only when the book has a main image;
                                // otherwise the user has to pick one, and submit keeps asking
                                // until imgUrl is set.
                                if (!TextUtils.isEmpty(book.getMainImage())) {
                                    imgPath = book.getMainImage();
                                    uploadImage();
                                }
                                // The book upload can only start after the book has been copied
                                // into bookPath, so uploadBook is called from the completion
                                // callback and not directly.
                                DushuDataMan.getDataMan().openLocalFileToFile(localPath, bookPath, new HttpModuleHandleListener() {

                                    @Override
                                    public void onFail(Object request, String errorMsg) {
                                        ToastUtil.show("此图书无法打开，请换一个");
                                    }

                                    @Override
                                    public void onComplete(Object request, Object data) {
                                        // The callback result replaces localBook; submit later
                                        // reads the author from this object.
                                        localBook = (LocalBook) data;
                                        uploadBook();
                                    }

                                });

                            } catch (Exception e) {
                                ToastUtil.show("图书解析错误");
                            }
                        }


                    }
                });

                dialog.show();
            }
        });


        //如果点击热区是隐藏图标和透明底色
        bgPanel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mImageSelector.setVisibility(View.GONE);
                bgPanel.setVisibility(View.GONE);
            }
        });
        //显示传入的圈子信息到页面上
        refreshGroup();
        quanziText = (TextView) findViewById(R.id.quanziText);
        quanziText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<String> lables = new ArrayList<String>();
                lables.add("不选择任何圈子");
                List<DuShuGroup> tempFavorGroups = DushuDataMan.getDataMan().loadGroups("favorgroups");
                List<DuShuGroup> myGroups = DushuDataMan.getDataMan().loadGroups("mygroups");
                // Favorite groups come first, then the user's own groups, matching the
                // concatenation in submit so selectedPosition points at the same group.
                tempFavorGroups.addAll(myGroups);
                if (tempFavorGroups != null) {
                    for (DuShuGroup groups : tempFavorGroups) {
                        lables.add(groups.getName());
                    }
                }
                ListDialog dialog = new ListDialog(ShareBookActivity.this, lables);
                dialog.setItemClickListener(new ListDialog.ItemClickListener() {
                    @Override
                    public void click(int position, String name) {
                        quanziText.setText(name);
                        // Subtracting 1 skips the "no group" entry; choosing that entry leaves -1,
                        // which submit treats as no group.
                        selectedPosition = position - 1;
                    }
                });

                dialog.show();
            }
        });
        // Created before refreshLocalBookInfo, because that method copies a passed-in book into
        // this file at once.
        bookPath = EPubBookMgr.getDataMan().createUploadBook();

        refreshLocalBookInfo();


        // The login check runs after all setup, so a book passed in the intent has already started
        // its uploads before finish is called.
        if(UserManager.getInstance().getUser()==null){
            ToastUtil.show("请先登录");
            finish();
        }
    }

    private void onLoadMyGroups() {
        DushuDataMan.getDataMan().listMyGroups(new HttpModuleHandleListener() {
            @Override
            public void onFail(Object request, String errorMsg) {
            }

            @Override
            public void onComplete(Object request, Object data) {

            }
        });
    }

    private void onLoadGroups() {
        DushuDataMan.getDataMan().listFavorGroups(new HttpModuleHandleListener() {
            @Override
            public void onFail(Object request, String errorMsg) {
            }

            @Override
            public void onComplete(Object request, Object data) {

            }
        });
    }

    PublishImageSelector mImageSelector;
    View bgPanel;

    /**
     * 弹出图的选择框
     */
    public void showImageSelector() {
        mImageSelector.setVisibility(View.VISIBLE);
        bgPanel.setVisibility(View.VISIBLE);
        // The selector and the dimmed bgPanel are hidden again by a tap on bgPanel or by any
        // successful activity result.
        PublishImageHelper.showSelector(this, mImageSelector);
    }

    /**
     * 从本地获取书籍列表
     */
    final List<String> listLocalBook() {
        List<LocalBook> localbooks = HSQLDataMan.getDbDataManager().listLocalBooks();
        List<String> bookNames = new ArrayList<String>();
        // Placeholder at index 0; the click handler relies on it to offset positions by one.
        bookNames.add("点击选择本地图书");
        for (LocalBook book : localbooks) {
            bookNames.add(book.getTitle());
        }

        return bookNames;
    }

    /**
     * 查询二级分类
     *
     * @param category 主分类
     */
    final List<String> listDuShuTypes(String category) {
        List<DuShuCategory> duShuCategorys = DushuDataMan.getDataMan().loadMenus();
        List<String> returnList = new ArrayList<String>();
        returnList.add("全部");
        // -2 matches no sub-category, since sub-categories need a positive parent id; if the name
        // is not found, only the "all" entry is returned.
        Long parentId = -2L;
        for (DuShuCategory mainCategory : duShuCategorys) {
            // Main categories are those with a negative parent id. For example, with {id 5, parent
            // -1, "A"} and {id 7, parent 5, "B"}, listDuShuTypes("A") finds id 5 and returns
            // ["全部", "B"].
            if (mainCategory.getParentId() == null || mainCategory.getParentId() >= 0) {
                continue;
            }
            if (!category.equalsIgnoreCase(mainCategory.getName())) {
                continue;
            }
            parentId = mainCategory.getId();
            break;
        }

        for (DuShuCategory subCategory : duShuCategorys) {
            // Sub-categories have a positive parent id that equals the id of their main category.
            if (subCategory.getParentId() == null || subCategory.getParentId() <= 0) {
                continue;
            }
            if (!subCategory.getParentId().equals(parentId)) {
                continue;
            }
            returnList.add(subCategory.getName());
        }
        return returnList;
    }

    /**
     * 显示传入的圈子信息到页面上
     */
    private void refreshGroup() {
        // Pre-fills the form from a group passed in the intent; each field is set only when the
        // group's value is non-empty, so layout defaults stay otherwise.
        if (group != null) {
            if (!TextUtils.isEmpty(group.getRemark())) {
                content.setText(group.getRemark());
            }
            if (!TextUtils.isEmpty(group.getCategory())) {
                categoryText.setText(group.getCategory());
            }
            if (!TextUtils.isEmpty(group.getType())) {
                typeText.setText(group.getType());
            }

            // Only an address starting with "http" is used, and it goes straight into imgUrl
            // because it is already a server URL and needs no upload.
            if (!TextUtils.isEmpty(group.getImgUrl()) && group.getImgUrl().startsWith("http")) {
                imgUrl = group.getImgUrl();
                ImageLoader2.display(bookImage, imgUrl);
                isFillImage = true;
                addBookImage.setImageResource(R.drawable.removeitem);
                bookImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 如果有本地图书传递，则直接拿到图书本地信息显示到页面上
     */
    private void refreshLocalBookInfo() {
        if (localBook != null) {
            try {
                localPath = localBook.getLocalPath();
                Bitmap bitmap = BitmapUtil.loadBitmap(this, localBook.getMainImage());
                if (bitmap != null) {
                    bookImage.setImageBitmap(bitmap);
                    isFillImage = true;
                    addBookImage.setImageResource(R.drawable.removeitem);
                    bookImage.setVisibility(View.VISIBLE);
                }

                bookSelectBtn.setText(localBook.getTitle());
                title.setText(localBook.getTitle());

                if (!TextUtils.isEmpty(localBook.getMainImage())) {
                    imgPath = localBook.getMainImage();
                    uploadImage();
                }
                // Same copy-then-upload chain as the book list dialog: the book upload starts only
                // after the copy into bookPath completes.
                DushuDataMan.getDataMan().openLocalFileToFile(localPath, bookPath, new HttpModuleHandleListener() {
                    @Override
                    public void onFail(Object request, String errorMsg) {
                        ToastUtil.show("此图书无法打开，请换一个");
                    }

                    @Override
                    public void onComplete(Object request, Object data) {
                        localBook = (LocalBook) data;
                        uploadBook();
                    }

                });

            } catch (Exception e) {
                ToastUtil.show("图书解析错误");
            }
        }
    }

    /**
     * 查询主分类
     */
    final List<String> listDuShuCategorys() {
        List<DuShuCategory> duShuCategorys = DushuDataMan.getDataMan().loadMenus();
        List<String> returnList = new ArrayList<String>();
        returnList.add("全部");
        // Keeps categories whose parent id is null or negative, so the parent-id null case is
        // listed here but never matched by listDuShuTypes.
        for (DuShuCategory category : duShuCategorys) {

            if (category.getParentId() != null && category.getParentId() >= 0) {
                continue;
            }
            returnList.add(category.getName());
        }
        return returnList;
    }

    final void submit() {
        // The book name is read from the title field, the evaluation text from content below.
        String bookName = title.getText().toString();
        if (bookName == null || bookName.trim().length() < 1) {
            ToastUtil.show("书名不能为空");
            return;
        }

        String remark = content.getText().toString();
        if (remark == null || remark.trim().length() < 1) {
            ToastUtil.show("请填写图书评价");
            return;
        }

        // A missing cover URL starts another upload and returns, so the user must press submit
        // again after it finishes.
        if (imgUrl == null) {
            ToastUtil.show("正在上传图片，请稍等");
            uploadImage();
            return;
        }
        if (localPath == null) {
            ToastUtil.show("你还未选择待分享书籍");
            return;
        }

        // Looks up the server address that uploadBook stored for the currently selected local
        // path; a book whose upload failed or is still running has no entry.
        final String fileUrl = serverFileUrlMap.get(localPath); //根据本地地址读取服务器次传过来的地址

        if (fileUrl == null || localBook == null) {
            ToastUtil.show("图书未上传成功");
            return;
        }

        final String category = categoryText.getText().toString(); //主分类
        final String cateType = typeText.getText().toString(); //次分类

        Long quanziId = 0L;

        // Rebuilt in the same favorgroups-then-mygroups order as the group dialog; the bounds
        // check drops a selection that no longer fits the list.
        List<DuShuGroup> tempFavorGroups = DushuDataMan.getDataMan().loadGroups("favorgroups");
        List<DuShuGroup> myGroups = DushuDataMan.getDataMan().loadGroups("mygroups");
        tempFavorGroups.addAll(myGroups);
        if (selectedPosition >= 0 && selectedPosition< tempFavorGroups.size()) {
            quanziId = tempFavorGroups.get(selectedPosition).getId();
        }

        // submit runs on the UI thread, so the dialog is shown directly instead of being posted.
        this.showLoadingViewOnMainThread("正在上传，请稍等");

        final Long groupId = quanziId;
        // The submit request is posted to run on this thread 100 ms later, after the progress
        // dialog has been shown.
        new Handler().postDelayed(new Runnable() {
              public void run() {
                  DushuDataMan.getDataMan().submitLocalBook(fileUrl, localBook.getAuthor(), bookName, remark, imgUrl, category, cateType, groupId, new HttpModuleHandleListener() {
                      @Override
                      public void onFail(Object request, String errorMsg) {
                          ToastUtil.show("创建失败 " + errorMsg);
                          dismissLoadingView();
                      }

                      @Override
                      public void onComplete(Object request, Object data) {
                          String msg = (String) data;
                          Log.d("sp", "msg:" + msg);
                          // A null reply or the success text counts as success and closes the
                          // screen; any other text is shown, and the form stays open for another
                          // try.
                          if (msg == null || "操作成功".equalsIgnoreCase(msg)) {
                              ToastUtil.show("导入成功");
                              finish();
                          } else {
                              ToastUtil.show(msg);
                          }
                          dismissLoadingView();
                      }
                  });
              }
            }, 100);

    }

    @Override
    public void onPhotoTake() {
        // The camera writes into the image file; onActivityResult then crops that same file in
        // place.
        PublishImageHelper.takePhoto(this, Uri.fromFile(image), REQUEST_CAMERA);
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
        // Results other than OK leave the selector and the dimmed panel showing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CAMERA: {
                    PublishImageHelper.cropImage(this, image.getAbsolutePath(),
                            image.getAbsolutePath(), REQUEST_CROP);
                    break;
                }
                case REQUEST_GALLERY: {
                    // A gallery result without a data Uri is ignored, so no crop starts.
                    if (data.getData() != null) {
                        PublishImageHelper.cropImage(this, data.getData(), image.getAbsolutePath(),
                                REQUEST_CROP);
                    }
                    break;
                }
                // The crop's output is the image file itself; a null bitmap, such as from a failed
                // crop, leaves the current cover unchanged.
                case REQUEST_CROP: {
                    if (image != null) {
                        Bitmap bitmap = BitmapUtil.loadBitmap(this, image.getAbsolutePath());
                        if (bitmap != null) {
                            bookImage.setVisibility(View.VISIBLE);
                            bookImage.setImageBitmap(bitmap);
                            addBookImage.setImageResource(R.drawable.removeitem);
                            isFillImage = true;
                            //上传图片
                            imgPath = image.getAbsolutePath();
                            uploadImage();
                        }
                    }
                    break;
                }
            }
            // Every OK result closes the selector, including the camera and gallery steps that are
            // followed by a crop.
            bgPanel.setVisibility(View.GONE);
            mImageSelector.setVisibility(View.GONE);
        }
    }

    final void showLoadingView(final String text) {
        // Upload threads call this, so the dialog is changed only on the thread that created
        // waitHandler, which builds it during activity construction.
        waitHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.setMessage(text);
                    progressDialog.show();
                }
            }
        });
    }

    /**
     * For callers already on the UI thread; it skips the post so the dialog shows before the
     * delayed submit runs.
     */
    private void showLoadingViewOnMainThread(String text) {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.setMessage(text);
            progressDialog.show();
        }
    }

    public void uploadBook() {
        try {
            // length() is 0 both for an empty copy and for a missing file, so either case stops
            // the upload.
            if (bookPath == null || bookPath.length() < 1) {
                ToastUtil.show("图书不能为空");
                return;
            }
            uploadBookCount = 0;
            // Captured before the thread starts so that a different book chosen during the upload
            // does not change which file is sent or which key stores the result.
            final File bookPathF = bookPath;
            // The path of the book being uploaded: another book may be picked before it ends.
            final String bookLocalPath = localPath;
            final Map<String, String> params = new HashMap<String, String>();
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {

                            showLoadingView("正在上传图书，请稍等");
                            try {
                                String fileUrl = "http://files.example/filesystem/file.s";
                                // Sends the file as a multipart upload; the reply is parsed as
                                // JSON, and a reply that is not valid JSON falls into the catch
                                // block.
                                String html = FileUploader.upload(fileUrl, params, new File[]{bookPathF});
                                JSONObject json = new JSONObject(html);
                                String code = json.optString("code");
                                // Only a "200" code counts as success; any other code stores no
                                // address, so submit reports the book as not uploaded.
                                if (!"200".equals(code)) {
                                    uploadBookCount = 0;
                                    dismissLoadingView();
                                } else {
                                    // The server address comes back under "file0"; an empty value
                                    // stores nothing in the map.
                                    String url = json.optString("file0");
                                    if (!TextUtils.isEmpty(url)) {
                                        serverFileUrlMap.put(bookLocalPath, url);
                                    }
                                    uploadBookCount = 1;
                                    dismissLoadingView();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                uploadBookCount = 0;
                                dismissLoadingView();
                            }
                        }
                    }).start();

        } catch (Exception e) {
            e.printStackTrace();
            dismissLoadingView();
        }

    }

    /**
     * The same upload flow as uploadBook, but on success it writes the returned address into
     * imgUrl instead of the map.
     */
    public void uploadImage() {
        try {
            if (imgPath == null) {
                ToastUtil.show("图片不能为空");
                return;
            }

            // The path is read when this method is called, so a later change to imgPath does not
            // affect an upload that is already running.
            uploadCount = 0;
            final File imageFile = new File(imgPath);
            final Map<String, String> params = new HashMap<String, String>();
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {

                            showLoadingView("正在上传图片，请稍等");
                            try {
                                String fileUrl = "http://files.example/filesystem/file.s";
                                String html = FileUploader.upload(fileUrl, params, new File[]{imageFile});
                                JSONObject json = new JSONObject(html);
                                String code = json.optString("code");
                                if (!"200".equals(code)) {
                                    uploadCount = 0;
                                    dismissLoadingView();
                                } else {
                                    String url = json.optString("file0");
                                    // imgUrl is written from the worker thread; submit sees the
                                    // new value when the user presses submit again.
                                    imgUrl = url;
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


    /**
     * Posted to waitHandler like showLoadingView, so a dismiss from a worker thread runs after any
     * show that was queued before it.
     */
    final void dismissLoadingView() {
        waitHandler.post(new Runnable() {
            @Override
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
        // Removes the temporary upload copy when the screen closes.
        if (bookPath != null) {
            bookPath.delete();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The group lists are requested only on the first resume; the dialogs and submit read them
        // through loadGroups.
        if(isFirst){
            isFirst=false;
            onLoadGroups();
            onLoadMyGroups();
        }
    }

}
