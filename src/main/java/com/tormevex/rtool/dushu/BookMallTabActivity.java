package com.tormevex.rtool.dushu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.tormevex.rtool.EToolFragmentActivity;
import com.tormevex.rtool.R;
import com.tormevex.rtool.book.MyBookFragment;
import com.tormevex.rtool.book.QueryBookActivity;
import com.tormevex.rtool.comment.CommentForwardHelper;
import com.tormevex.rtool.localbook.LocalBookBrowserActivity;
import com.tormevex.rtool.localbook.LocalBookForwardHelper;
import com.tormevex.rtool.localbook.LocalBookIndexAdapter;
import com.tormevex.rtool.localbook.data.HSQLDataMan;
import com.tormevex.rtool.localbook.data.LocalBook;
import com.tormevex.rtool.login.UserForwardHelper;
import com.tormevex.rtool.quanzi.QuanziForwardHelper;
import com.tormevex.rtool.ui.component.PagerSlidingTabStrip;
import com.tormevex.rtool.view.ListDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start screen: the book mall's tabs, the search button and the "我的" list.
 */
public class BookMallTabActivity extends EToolFragmentActivity {
    static final String[] TITLES = {"书架", "本地", "分类", "圈子", "发现", "分享"};
    static final String[] MINE = {"登录", "我的圈子", "收藏的圈子", "我的书评", "我分享的书", "待分享的书",
            "阅读历史", "我的评论", "评论我的", "我的主页"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_mall_tab);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: return new MyBookFragment();
                    case 1: return new LocalShelfFragment();
                    case 2: return new BookCategoryFragment();
                    case 3: return new BookCategoryQuanziFragment();
                    case 4: return new DiscoveryFragment();
                    default: return new ShareAndNearFragment();
                }
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }
        });
        ((PagerSlidingTabStrip) findViewById(R.id.tabs)).setViewPager(pager);
        findViewById(R.id.queryBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new android.content.Intent(BookMallTabActivity.this, QueryBookActivity.class));
            }
        });
        findViewById(R.id.mineBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListDialog dialog = new ListDialog(BookMallTabActivity.this, Arrays.asList(MINE));
                dialog.setItemClickListener(new ListDialog.ItemClickListener() {
                    @Override
                    public void click(int position, String text) {
                        openMine(position);
                    }
                });
                dialog.show();
            }
        });
    }

    void openMine(int position) {
        switch (position) {
            case 0: UserForwardHelper.toThirdLoginActivity(this); break;
            case 1: DuShuForwardHelper.toMyQuanziActivity(this); break;
            case 2: DuShuForwardHelper.toFavorQuanziActivity(this); break;
            case 3: DuShuForwardHelper.toMyNoteActivity(this); break;
            case 4: DuShuForwardHelper.toMyShareBookActivity(this); break;
            case 5: DuShuForwardHelper.toShareBookListActivity(this); break;
            case 6: DuShuForwardHelper.toHistoryReadActivity(this); break;
            case 7: CommentForwardHelper.toMyCommentActivity(this, null, null); break;
            case 8: CommentForwardHelper.toToMyCommentActivity(this, null, null); break;
            default: QuanziForwardHelper.toQuanziIndexActivity(this, null);
        }
    }

    /** The imported local books; the last cell imports more. A long press switches to selecting. */
    public static class LocalShelfFragment extends Fragment {
        LocalBookIndexAdapter<LocalBook> adapter;
        List<LocalBook> books = new ArrayList<LocalBook>();
        View editBar;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.local_book_shelf, container, false);
            editBar = view.findViewById(R.id.titleContainer);
            adapter = new LocalBookIndexAdapter<LocalBook>(getActivity(), books);
            adapter.setEditTitle((TextView) view.findViewById(R.id.editTitle));
            GridView grid = (GridView) view.findViewById(R.id.bookContainer);
            grid.setAdapter(adapter);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    LocalBook book = adapter.getItem(position);
                    if (book.add()) {
                        LocalBookForwardHelper.toLoadLocalBookActivity(getActivity(), "BookMallTabActivity");
                    } else if (!adapter.isEditable()) {
                        LocalBookBrowserActivity.open(book.getLocalPath(), getActivity());
                    }
                }
            });
            grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                    setEditable(true);
                    return true;
                }
            });
            view.findViewById(R.id.editCloseBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setEditable(false);
                }
            });
            return view;
        }

        void setEditable(boolean editable) {
            adapter.setEditable(editable);
            editBar.setVisibility(editable ? View.VISIBLE : View.GONE);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onResume() {
            super.onResume();
            books.clear();
            books.addAll(HSQLDataMan.getDbDataManager().listLocalBooks());
            LocalBook add = new LocalBook();
            add.setType("add");
            books.add(add);
            adapter.notifyDataSetChanged();
        }
    }
}
