/*
 * Lets a logged-in user write a text comment on the book passed in the launching intent,
 * optionally tie it to one of their groups, and send it through DushuDataMan. onCreate wires the
 * views. Tapping the group label lists a "no group" entry followed by favourite groups, then own
 * groups, and stores the chosen index. submit rebuilds the same concatenated list in the same
 * order, so that index maps to a group id. A progress dialog covers the network call, and the
 * callback toasts the result and closes the screen on success. uploadImage separately posts the
 * file at imgPath on a background thread and records the returned URL and an upload count.
 */
package com.tormevex.rtool.dushu;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormevex.publish.util.PublishImageHelper;
import com.tormevex.rtool.EToolActivity;
import com.tormevex.rtool.R;
import com.tormevex.rtool.book.BookDetailActivity;
import com.tormevex.rtool.book.data.Book;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.util.FileUploader;
import com.tormevex.rtool.util.ImageLoader2;
import com.tormevex.rtool.util.ToastUtil;
import com.tormevex.rtool.user.UserManager;
import com.tormevex.rtool.view.ListDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AddBookCommentActivity extends EToolActivity {

    ProgressDialog progressDialog = null;

    /**
     * Created with the activity on the main thread, so runnables that background threads post here
     * run on the UI thread.
     */
    private Handler waitHandler = new Handler();
    /**
     * Set to 1 after a successful image upload and to 0 at the start and on any failure.
     */
    int uploadCount = 0;

    private static final int REQUEST_CAMERA = 1;

    private static final int REQUEST_GALLERY = 2;

    private static final int REQUEST_CROP = 3;

    private String imgPath = null;

    protected File image;

    private TextView imgHintText;

    Book book;

    private TextView content;

    String imgUrl = null;

    private boolean isFillImage = false;

    private ImageView bookImage;

    private String localPath;

    TextView quanziText;
    /**
     * Index into favourite groups followed by own groups. -1 means no group was chosen.
     */
    int selectedPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dushu_commentbook);
        // Target file for a new image in the publish image directory. Nothing is written to it
        // here.
        image = new File(PublishImageHelper.getImageDir(this), PublishImageHelper.newImageName());

        // The book must be supplied under the "book" extra. submit reads its id without a null
        // check, while refreshBook skips when it is null.
        book = (Book) getIntent().getSerializableExtra("book");
        findViewById(R.id.submitBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        quanziText = (TextView) findViewById(R.id.quanziText);
        imgHintText = (TextView) findViewById(R.id.imgHintText);

        content = (TextView) findViewById(R.id.content);

        bookImage = (ImageView) findViewById(R.id.bookImage);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);

        // Shared by the cover image and the title hint, so both open the book detail screen.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookDetailActivity.openBookDetail(book, AddBookCommentActivity.this);
            }
        };
        quanziText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> items = new ArrayList<>();
                items.add("不选择任何圈子");
                // Favourite groups come first, then own groups. submit depends on this same order
                // to turn the selected index into a group id.
                List<DuShuGroup> comgroups = DushuDataMan.getDataMan().loadGroups("favorgroups");
                comgroups.addAll(DushuDataMan.getDataMan().loadGroups("mygroups"));
                if (comgroups != null) {
                    for (DuShuGroup group : comgroups)
                        items.add(group.getName());
                }
                ListDialog selDialog = new ListDialog(AddBookCommentActivity.this, items);
                selDialog.setItemClickListener(new ListDialog.ItemClickListener() {

                    @Override
                    public void click(int position, String item) {
                        quanziText.setText(item);
                        // the first entry means "no group", so group indices are shifted by one
                        selectedPosition = position - 1;
                    }
                });

                selDialog.show();
            }

        });
        bookImage.setOnClickListener(click);
        imgHintText.setOnClickListener(click);

        refreshBook();
        PositionMgr.getPositionMgr(getApplicationContext()).requestLocation();
        // This check runs after the views are wired and the location request is made. finish only
        // schedules closing, so onCreate still returns normally.
        if (UserManager.getInstance().getUser() == null) {
            ToastUtil.show("请先登录");
            finish();
        }
    }

    List<DuShuGroup> favorGroups;

    /**
     * Called once from onResume to start the server request for favourite groups.
     */
    private void onLoadGroups() {
        DushuDataMan.getDataMan().listFavorGroups(new HttpModuleHandleListener() {
            @Override
            public void onFail(Object tag, String result) {
            }

            @Override
            public void onComplete(Object tag, Object result) {
            }
        });
    }

    /**
     * Called once from onResume, right after onLoadGroups, to request the user's own groups.
     */
    private void onLoadMyGroups() {
        DushuDataMan.getDataMan().listMyGroups(new HttpModuleHandleListener() {
            @Override
            public void onFail(Object tag, String result) {
            }

            @Override
            public void onComplete(Object tag, Object result) {

            }
        });
    }

    private void refreshBook() {
        if (book != null) {
            // Only a value starting with "http" is displayed. An empty value or a local path
            // leaves the image view as laid out and isFillImage false.
            if (!TextUtils.isEmpty(book.getMainImage()) && book.getMainImage().startsWith("http")) {
                imgUrl = book.getMainImage();
                ImageLoader2.display(bookImage, imgUrl);
                isFillImage = true;
                bookImage.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(book.getTitle()))
                imgHintText.setText(book.getTitle());
        }
    }

    final void submit() {
        String commentText = content.getText().toString();
        // Whitespace-only input such as "   " trims to length 0 and falls through to the prompt in
        // the else branch.
        if (commentText != null && commentText.trim().length() >= 1) {

            // Sent as 0 when no group applies. For example, picking the first entry gives
            // selectedPosition -1, which fails the check below.
            Long commentGroupId = 0l;

            List<DuShuGroup> favorGroups = DushuDataMan.getDataMan().loadGroups("favorgroups");
            favorGroups.addAll(DushuDataMan.getDataMan().loadGroups("mygroups"));
            // The bounds check keeps a stale index from failing if the stored group lists have
            // shrunk since the selection was made.
            if (selectedPosition >= 0 && selectedPosition < favorGroups.size())
                commentGroupId = favorGroups.get(selectedPosition).getId();

            // Shows the dialog directly rather than through the handler, because submit runs from
            // a click on the UI thread.
            showLoadingViewOnMainThread("正在上传，请稍等");
            DushuDataMan.getDataMan().shareBookComment(commentText, String.valueOf(book.getId()), commentGroupId, new HttpModuleHandleListener() {
                @Override
                public void onFail(Object tag, String result) {
                    ToastUtil.show("创建失败 " + result);
                    dismissLoadingView();
                }

                @Override
                public void onComplete(Object tag, Object result) {
                    String str = (String) result;
                    // A null result or the success message counts as success and closes the
                    // screen. Any other string is shown as a toast and the screen stays open for
                    // another try.
                    if (str == null || "操作成功".equalsIgnoreCase(str)) {
                        ToastUtil.show("发布成功");
                        finish();
                    } else
                        ToastUtil.show(str);

                    // The dismissal is posted through waitHandler, so it still runs after finish
                    // has been called on success.
                    dismissLoadingView();
                }
            });
        } else {
            ToastUtil.show("请填写点评");
        }
    }

    /**
     * Can be called from a background thread because the work is posted to waitHandler. It does
     * nothing if the dialog is already showing.
     */
    final void showLoadingView(final String msg) {
        waitHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.setMessage(msg);
                    progressDialog.show();
                }
            }
        });
    }

    /**
     * Must run on the UI thread. Like showLoadingView, it leaves an already visible dialog and its
     * message unchanged.
     */
    private void showLoadingViewOnMainThread(String msg) {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.setMessage(msg);
            progressDialog.show();
        }
    }


    /**
     * Returns at once. The result arrives later on a worker thread, so imgUrl and uploadCount are
     * written from that thread.
     */
    public void uploadImage() {
        try {
            if (imgPath == null) {
                ToastUtil.show("图片不能为空");
                return;
            }
            uploadCount = 0;
            final File file = new File(imgPath);
            final Map param = new HashMap();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    showLoadingView("正在上传图片，请稍等");
                    try {
                        String res = FileUploader.upload("http://files.example/filesystem/file.s", param, new File[]{file});
                        JSONObject json = new JSONObject(res);
                        // A code of "200" counts as success, and the uploaded file's URL is then
                        // read from the file0 field.
                        if (!"200".equals(json.optString("code")))
                            uploadCount = 0;
                        else {
                            imgUrl = json.optString("file0");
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
     * Posted so that worker threads and network callbacks can call it. It does nothing when the
     * dialog is not showing.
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

    private boolean isFirst = true;

    @Override
    protected void onResume() {
        super.onResume();
        // The group requests go out only on the first resume, not each time the user returns to
        // this screen.
        if (isFirst) {
            isFirst = false;
            onLoadGroups();
            onLoadMyGroups();
        }
    }
}
