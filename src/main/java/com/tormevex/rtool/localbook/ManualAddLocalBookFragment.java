/*
 * Lets the user browse storage one folder at a time and import the book files chosen there.
 * onCreateView opens the last folder shown, or external storage at first. A tap on a folder entry
 * pushes the shown folder onto parentPath and opens the tapped one, and fill rebuilds entries for
 * the adapter. The activity's Back handler pops that same list and passes the parent's listing to
 * fill. The adapter reports selections through onSaveIVClick, and the import button confirms and
 * saves them.
 */
package com.tormevex.rtool.localbook;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.localbook.data.EPubLocalBook;
import com.tormevex.rtool.localbook.data.LocalBook;
import com.tormevex.rtool.localbook.data.LocalBookMgr;
import com.tormevex.rtool.localbook.data.OpenBookListener;
import com.tormevex.rtool.localbook.data.OpenBookResult;
import com.tormevex.rtool.util.ToastUtil;
import com.tormevex.rtool.view.ConfirmDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Page 1 of LoadLocalBookActivity: browses storage folder by folder (the activity's Back walks up
 * through getParentPath), lists sub-folders and book files, and imports the files picked.
 */
public class ManualAddLocalBookFragment extends Fragment implements LocalFileListAdapter.BookCountsCallback {

    /**
     * Handed out as is by getParentPath, so the activity's pops change this list.
     */
    private final List<String> parentPath = new ArrayList<String>();
    private final List<String> entries = new ArrayList<String>();
    /**
     * Starts as the fragment's own list and is replaced in onSaveIVClick by the adapter's live
     * selection list.
     */
    private List<String> selected = new ArrayList<String>();
    /**
     * Kept across view recreation, so onCreateView reopens the folder last shown.
     */
    private File current;
    private LocalFileListAdapter adapter;
    private TextView pathText;
    private Button loadBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manual_add_local_book, container, false);
        pathText = (TextView) view.findViewById(R.id.titleText);
        loadBtn = (Button) view.findViewById(R.id.btn_loadtoshelf);
        loadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selected.isEmpty()) {
                    ToastUtil.show("你未选中任何文件");
                } else {
                    // Passes a snapshot, so later changes to the live selection do not alter the
                    // paths being imported.
                    toLoad(new ArrayList<String>(selected));
                }
            }
        });
        ListView listView = (ListView) view.findViewById(R.id.fileList);
        adapter = new LocalFileListAdapter(getActivity(), entries, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String entry = entries.get(position);
                // Only folder entries open; taps on file entries do nothing here.
                if (entry.endsWith("/")) {
                    parentPath.add(current.getPath());
                    // new File drops the trailing "/", so the path pushed on the next tap has
                    // none.
                    open(new File(entry));
                }
            }
        });
        open(current != null ? current : Environment.getExternalStorageDirectory());
        return view;
    }

    private void open(File dir) {
        current = dir;
        // listFiles gives null for a folder it cannot read; fill then shows an empty list.
        fill(dir.listFiles());
    }

    /** Shows the sub-folders (as entries ending in "/") and then the book files of one folder. */
    public void fill(File[] files) {
        entries.clear();
        if (files != null) {
            if (files.length > 0) {
                // Lets fill, when the activity calls it with a parent's listing, move current too.
                // An empty or null listing keeps the previous folder as current.
                current = files[0].getParentFile();
            }
            // File sorts by path name, and the two passes that follow put all folders ahead of
            // files. For example, [b.txt, a, c] shows "a/", "c/", then b.txt.
            Arrays.sort(files);
            for (File file : files) {
                // Hidden folders are skipped; files are not filtered on a leading dot.
                if (file.isDirectory() && !file.getName().startsWith(".")) {
                    entries.add(file.getPath() + "/");
                }
            }
            for (File file : files) {
                String name = file.getName().toLowerCase();
                // Same extensions as the auto scan, but with no size limit and no folder excluded.
                if (file.isFile() && (name.endsWith(".txt") || name.endsWith(".epub") || name.endsWith(".html") || name.endsWith(".htm"))) {
                    entries.add(file.getPath());
                }
            }
        }
        pathText.setText(current.getPath());
        adapter.refresh();
    }

    /** The folders above the one shown, the nearest last; the activity pops the last on Back. */
    public List<String> getParentPath() {
        return parentPath;
    }

    public void clearSelectedBook() {
        // Once a selection has been made, this is the adapter's list, and clear() does not reach
        // its callback. That is why the label is reset by hand.
        selected.clear();
        loadBtn.setText("导入图书(0)");
        adapter.refresh();
    }

    @Override
    public void onSaveIVClick(int bookCounts, List<String> selectedPaths) {
        // Keeps the adapter's live list, so the button's count and the list stay in step.
        selected = selectedPaths;
        loadBtn.setText("导入图书(" + bookCounts + ")");
    }

    /** After a confirm, puts each file on the shelf (an EPUB is opened first for its title, author and cover). */
    private void toLoad(final List<String> paths) {
        ConfirmDialog dialog = new ConfirmDialog(getActivity(), "导入本地图书", "确定导入选中的图书吗？");
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void handle() {
                final LocalBookMgr mgr = LocalBookMgr.getLocalBookMgr();
                for (String path : paths) {
                    // The created book is used only to test its type; a non-EPUB is saved by path.
                    if (mgr.createLocalBook(path) instanceof EPubLocalBook) {
                        mgr.openLocalBook(path, new OpenBookListener() {
                            @Override
                            public void open(OpenBookResult result, LocalBook book) {
                                // Success is judged by a non-null book, not by the result code; on
                                // failure the result's message is shown.
                                if (book != null) {
                                    mgr.saveLocalBook(book);
                                } else {
                                    ToastUtil.show(result.getMsg());
                                }
                            }
                        });
                    } else {
                        mgr.saveLocalBook(path);
                    }
                }
                getActivity().finish();
            }
        });
        dialog.show();
    }
}
