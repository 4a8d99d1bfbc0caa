/*
 * Scans external storage for book files (.txt, .epub, .html, .htm, over 10 KB), lists them under
 * their folders, and imports the ones the user picks. The scan button starts a background thread
 * running getFiles from the storage root, while a Timer posts message 1 to the Handler every 100
 * ms. On those ticks the Handler shows the running count and copies fileListTemp into fileList,
 * the list the adapter displays, and saves it through LocalBookMgr. When the walk ends the thread
 * cancels the timer and posts message 2 for the final copy. The adapter reports picks through
 * onSaveIVClick, which fills filePathList for toLoad and onStop.
 */
package com.tormevex.rtool.localbook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tormevex.rtool.GsonHolder;
import com.tormevex.rtool.R;
import com.tormevex.rtool.book.data.SystemDataMan;
import com.tormevex.rtool.common.dta.SuperDataMan;
import com.tormevex.rtool.util.ToastUtil;
import com.tormevex.rtool.localbook.data.EPubLocalBook;
import com.tormevex.rtool.localbook.data.LocalBook;
import com.tormevex.rtool.localbook.data.LocalBookMgr;
import com.tormevex.rtool.localbook.data.OpenBookListener;
import com.tormevex.rtool.localbook.data.OpenBookResult;
import com.tormevex.rtool.view.ConfirmDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AutoScanLocalBookFragment extends Fragment implements LocalFileListAdapter.BookCountsCallback {

    /**
     * The list the adapter displays, shared by reference with it, so each change here is a clear
     * or add followed by fileListAdapter.refresh(). It is filled from fileListTemp during a scan,
     * from saved preferences in onResume, and from the file manager result.
     */
    List<String> fileList = new ArrayList<>();
    /**
     * Filled by the scan thread. Each folder's path, ending in "/", is added once, just before the
     * first matching file in that folder, so the list reads as folder headers with their files
     * beneath. Synchronized, as the main thread's ticks copy it while the scan thread adds to it.
     */
    List<String> fileListTemp = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Empty until onSaveIVClick replaces it with the adapter's list of chosen paths; the import
     * button and onStop both read it.
     */
    List<String> filePathList = new ArrayList<>();
    LocalFileListAdapter fileListAdapter;
    LinearLayout emptyLL;
    Button btn_scanFile;
    private ListView fileListView;
    private Button btn_loadtoshelf;
    private Button btn_storage;
    /**
     * Set true only by message 2, once a scan has finished.
     */
    boolean isCompleted;
    private TextView emptyHintText;
    TextView scanCountsText;
    RelativeLayout scanFileRL;
    boolean isStop;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan_local_book, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        emptyLL = view.findViewById(R.id.emptyLL);
        emptyHintText = view.findViewById(R.id.emptyHintText);

        SystemDataMan.getSystemDataMan().getDayNight();

        scanCountsText = view.findViewById(R.id.scanCountsText);
        scanFileRL = view.findViewById(R.id.scanFileRL);

        btn_loadtoshelf = view.findViewById(R.id.btn_loadtoshelf);
        btn_loadtoshelf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Importing needs at least one chosen path; otherwise only a toast is shown.
                if (filePathList.isEmpty()) {
                    ToastUtil.show("你未选中任何文件");
                } else {
                    toLoad(filePathList);
                }
            }
        });

        btn_scanFile = view.findViewById(R.id.btn_scanFile);
        btn_scanFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the empty hint and the scan button and disables the button so it can't
                // start a second walk. It also clears both lists, so the new results don't mix
                // with the saved list shown by onResume.
                emptyLL.setVisibility(View.GONE);
                fileListAdapter.setRefreshStatus(true);
                btn_scanFile.setEnabled(false);
                btn_scanFile.setVisibility(View.GONE);
                scanFileRL.setVisibility(View.VISIBLE);
                fileList.clear();
                fileListTemp.clear();

                // Starts after 100 ms and then fires every 100 ms on the timer's own thread; it
                // only bumps timeCounts and hands a what=1 message to the main-thread handler,
                // which does the view work.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timeCounts++;
                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }
                }, 100, 100);

                // The walk runs off the main thread because it touches the whole storage tree.
                // Cancelling the timer before posting 2 stops new ticks, and since both go through
                // the same handler queue, message 2 is handled after any tick already sent.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        File file = Environment.getExternalStorageDirectory();
                        getFiles(file.getPath(), true);
                        timer.cancel();
                        Message msg = new Message();
                        msg.what = 2;
                        handler.sendMessage(msg);
                    }
                }).start();

            }
        });
        fileListView = view.findViewById(R.id.fileList);
        // The adapter gets the same fileList object and this fragment as its BookCountsCallback,
        // which calls back into onSaveIVClick.
        fileListAdapter = new LocalFileListAdapter(getActivity(), fileList, this);
        fileListView.setAdapter(fileListAdapter);
    }

    /**
     * Scheduled by the scan button and cancelled by the scan thread when getFiles returns.
     */
    Timer timer = new Timer();
    private Timer timer1 = new Timer();

    /**
     * Added to by getFiles on the scan thread, once per folder, and read by the handler for the
     * progress text.
     */
    int filesCounts = 0;
    /**
     * Timer ticks since the scan started; reset to 0 when message 2 arrives.
     */
    int timeCounts = 0;

    /**
     * Built with no Looper argument, so it uses the Looper of the thread that constructs the
     * fragment, and handleMessage runs there, where it may touch views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    scanCountsText.setText("已扫描" + filesCounts + "个文件...");
                    // Every tenth tick, about once a second (10 × 100 ms), the displayed list is
                    // replaced with a copy of what the scan has found so far and saved. Ticks
                    // before the first match only update the count.
                    if (timeCounts % 10 == 0 && !fileListTemp.isEmpty()) {
                        fileList.clear();
                        fileList.addAll(fileListTemp);
                        fileListAdapter.refresh();
                        LocalBookMgr.getLocalBookMgr().saveLastScanFile(fileList);
                    }
                    break;
                case 2:
                    // The final copy runs even when nothing was found, so the view matches the
                    // finished scan; the button is enabled again but stays hidden.
                    fileList.clear();
                    fileList.addAll(fileListTemp);
                    fileListAdapter.refresh();
                    ToastUtil.show("完成扫描");
                    scanCountsText.setText("共扫描" + filesCounts + "个文件");
                    LocalBookMgr.getLocalBookMgr().saveLastScanFile(fileListTemp);
                    isCompleted = true;
                    btn_scanFile.setEnabled(true);
                    timeCounts = 0;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Walks the tree under path depth first and adds matching books to fileListTemp. When isGoOn is
     * false, each folder stops at its first regular file, whether or not that file matched.
     */
    public void getFiles(String path, boolean isGoOn) {
        //获取指定路径下、后缀名的文件
        File f = new File(path);
        File[] files = f.listFiles();//获得该目录下的所有文件
        // unreadable directories return null
        if (files == null) {
            return;
        }

        // Counts every entry listed in this folder, files and folders alike, including hidden and
        // skipped ones, not only matching books.
        filesCounts += files.length;
        // Where this folder's next book goes: after its earlier ones, ahead of the sub-folders
        // listed since.
        int next = 0;

        for (int i = 0; i < files.length; i++) {
            //判断当前对象是否是一个文件，false为否，true为是
            File file = files[i];
            if (file.isFile()) {
                // Needs more than 10240 bytes, so a file of exactly 10 KB is left out. The
                // lower-cased path must not contain "tatatimes/dushu", and checkLocalBookType must
                // accept the extension.
                if (file.length() > 10 * 1024 && !file.getPath().toLowerCase().contains("tatatimes/dushu") && checkLocalBookType(file)) {
                    String file_path = file.getPath();
                    int index = file_path.lastIndexOf("/");
                    // For "/sdcard/a/b.txt" the last "/" is at index 9, so the key is
                    // "/sdcard/a/". The folder header is added only once; later files in that
                    // folder go after its earlier ones.
                    if (!fileListTemp.contains(file.getPath().substring(0, index + 1))) {
                        fileListTemp.add(file.getPath().substring(0, index + 1));
                        fileListTemp.add(file.getPath());
                        next = fileListTemp.size();
                    } else {
                        // Example: /sdcard/a/ lists b.txt, then folder c, then d.txt. b.txt adds
                        // "/sdcard/a/" and b.txt at 0 and 1, so next is 2. Folder c adds its
                        // header and file at 2 and 3. d.txt is then inserted at 2, ahead of c's
                        // header, and next becomes 3.
                        fileListTemp.add(next++, file.getPath());
                    }
                }

                if (!isGoOn) {
                    break;
                }
            } else {
                //判断是否文件夹
                if (file.isDirectory() && file.getPath().indexOf("/.") == -1) {
                    getFiles(file.getPath(), isGoOn);
                } else {
                    continue;
                }
            }
        }
    }

    /**
     * Asks for confirmation before importing anything; cancelling only sets isStop.
     */
    final void toLoad(final List<String> list) {
        ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), "导入本地图书", "确定导入选中的图书吗？");
        confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {

            @Override
            public void handle() {
                for (String path : list) {
                    // createLocalBook picks the book type from the path. EPUB books are opened
                    // first and saved only when the result code is OK, with the result's message
                    // shown otherwise if it isn't null. Every other type is saved straight from
                    // its path.
                    LocalBook localBook = LocalBookMgr.getLocalBookMgr().createLocalBook(path);
                    if (localBook instanceof EPubLocalBook) {
                        LocalBookMgr.getLocalBookMgr().openLocalBook(path, new OpenBookListener() {
                            @Override
                            public void open(OpenBookResult result, LocalBook localBook) {
                                if (result.getCode() != OpenBookResult.OK) {
                                    String msg = result.getMsg();
                                    if (msg != null) {
                                        ToastUtil.show(msg);
                                    }
                                } else {
                                    LocalBookMgr.getLocalBookMgr().saveLocalBook(localBook);
                                }
                            }
                        });
                    } else {
                        LocalBookMgr.getLocalBookMgr().saveLocalBook(path);
                    }
                }

                // Closes the host activity once the loop over the chosen paths ends.
                getActivity().finish();
            }
        });
        confirmDialog.setCancelListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void handle() {
                isStop = true;
            }
        });
        confirmDialog.show();
    }

    /**
     * Matches the extension case-insensitively, so "Book.EPUB" passes; a file that no longer
     * exists returns false whatever its name.
     */
    public boolean checkLocalBookType(File file) {
        if (file.exists()) {
            String fileName = file.getName();
            fileName = fileName.toLowerCase();
            if (fileName.endsWith(".txt") || fileName.endsWith(".epub")
                    || fileName.endsWith(".html") || fileName.endsWith(".htm")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tags the file manager request so onActivityResult can tell its reply apart.
     */
    private static final int FILEMANAGER_REQUEST_CODE = 1;

    //打开系统文件管理
    public void openSystemFileManager() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(intent, FILEMANAGER_REQUEST_CODE);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "没有正确打开文件管理器", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are only logged, so data is not read in that case.
        if (resultCode != Activity.RESULT_OK) {
            Log.d("sp", "onActivityResult() error, resultCode: " + resultCode);
        } else if (requestCode == FILEMANAGER_REQUEST_CODE) {
            // Uses the path part of the returned Uri, adds it to the top of the list unless it is
            // already there, and refreshes either way; it is not saved here.
            Uri uri = data.getData();
            if (fileList.contains(uri.getPath())) {
                Toast.makeText(getActivity(), "该文件已经存在", Toast.LENGTH_LONG).show();
            } else {
                fileList.add(0, uri.getPath());
            }
            fileListAdapter.refresh();
            Log.d("sp", "------->" + uri.getPath());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume rebuilds the list from the JSON stored under "recent_scan_local_book",
        // defaulting to "[]". Gson parses it into a raw List, so an empty or missing value shows
        // the empty hint with refreshing turned off.
        fileList.clear();
        String scanLocalBooksStr = SuperDataMan.getPref("recent_scan_local_book", "[]");
        List<String> scanLocalBooks = GsonHolder.getInstance().getGson().fromJson(scanLocalBooksStr, List.class);
        if (scanLocalBooks != null && !scanLocalBooks.isEmpty()) {
            emptyLL.setVisibility(View.GONE);
            fileListAdapter.setRefreshStatus(true);
            fileList.addAll(scanLocalBooks);
            fileListAdapter.refresh();
        } else {
            fileListAdapter.setRefreshStatus(false);
            emptyLL.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("sp", "onStop");
        // Each chosen path is passed to toggleLocalBookPath whenever the fragment stops, including
        // after an import closes the activity.
        if (!filePathList.isEmpty()) {
            for (String fileName : filePathList) {
                LocalBookMgr.getLocalBookMgr().toggleLocalBookPath(fileName);
            }
        }
    }

    /**
     * Last count of chosen books reported by the adapter.
     */
    private int bookCounts = 0;

    @Override
    public void onSaveIVClick(int bookCounts, List<String> fileList) {
        // Keeps the adapter's list as the selection and turns refreshing off. It also sets isStop,
        // and shows the count on the import button, so 3 chosen books make it read "导入图书(3)".
        this.bookCounts = bookCounts;
        this.filePathList = fileList;
        btn_scanFile.setVisibility(View.GONE);
        scanFileRL.setVisibility(View.VISIBLE);
        fileListAdapter.setRefreshStatus(false);
        isStop = true;
        btn_loadtoshelf.setText("导入图书(" + bookCounts + ")");
    }
}
