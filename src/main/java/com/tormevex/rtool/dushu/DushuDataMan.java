/*
 * Connects the reading and group screens to the dushu web API and to local preference caches. Most
 * request methods build a URL with an h= handler name, then pass parameters, a callback and a
 * converter to the inherited handle. Each converter parses the JSON reply with Gson and maps it to
 * beans with BeanMapper, and it often writes the result to a preference key. Matching load methods
 * read those keys back for offline display. A stored last message id links successive
 * pullQuanziMsg calls, and the local-book methods open files through LocalBookMgr and save them as
 * JSON files.
 */
package com.tormevex.rtool.dushu;

import android.text.TextUtils;

import com.tormevex.rtool.AppContext;
import com.tormevex.rtool.GsonHolder;
import com.tormevex.rtool.book.data.Book;
import com.tormevex.rtool.book.data.FileUtil;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.common.dta.IHttpJsonConvert;
import com.tormevex.rtool.common.dta.SuperDataMan;
import com.tormevex.rtool.util.BeanMapper;
import com.tormevex.rtool.util.ToastUtil;
import com.tormevex.rtool.localbook.data.LocalBook;
import com.tormevex.rtool.localbook.data.LocalBookChapter;
import com.tormevex.rtool.localbook.data.LocalBookMgr;
import com.tormevex.rtool.localbook.data.OpenBookListener;
import com.tormevex.rtool.localbook.data.OpenBookResult;
import com.tormevex.rtool.quanzi.Friend;
import com.tormevex.rtool.user.User;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * All network calls here go through the inherited handle, and all caching goes through getPref and
 * savePref. The private constructor leaves getDataMan as the only way to get an instance.
 */
public class DushuDataMan extends SuperDataMan {

	private DushuDataMan() {
	}

	/**
	 * Lazily created single instance shared by all callers.
	 */
	private static DushuDataMan dataMan;

	/**
	 * Synchronized so that two threads calling at once cannot each build an instance. After the
	 * first call it returns the same object.
	 */
	public synchronized static DushuDataMan getDataMan() {
		if (dataMan == null) {
			dataMan = new DushuDataMan();
		}
		return dataMan;
	}

	
	/**
	 * Requests the friends in one group. An empty or null groupId leaves out the parameter, so the
	 * request carries only the handler name. The id is appended without URL encoding.
	 */
	public void pullGroupFriends(String groupId,
			HttpModuleHandleListener callBack) {
		String url = "http://reader.example/dushuapi/api.s"
				+ "?h=DuShuQueryGroupFriendHandler";
		if (!TextUtils.isEmpty(groupId)) {
			url = url + "&groupId=" + groupId;
		}
		handle(url, new HashMap(), callBack, new IHttpJsonConvert() {
			@Override
			public Object convert(String s) {
				// The list starts empty, so a reply that fails to parse hands the callback an
				// empty list rather than throwing out of convert.
				List<Friend> list = new ArrayList();
				try {
					Map data = GsonHolder.getInstance().getGson().fromJson(s, HashMap.class);
					list = BeanMapper.toList(Friend.class, data);
				} catch (Exception ex) {

				}
				return list;
			}
		});

	}


	/**
	 * Reads the mall categories cached by saveMallCategorys. Returns an empty list when nothing
	 * has been cached yet.
	 */
	public List<DuShuCategory> loadDuShuCategoryItems() {
		String key = "dushu_mall_categorys";
		String jsonObj = getPref(key, "");
		List<DuShuCategory> list = new ArrayList<DuShuCategory>();
		if (!TextUtils.isEmpty(jsonObj)) {
			List dataList = GsonHolder.getInstance().getGson()
					.fromJson(jsonObj, List.class);

			// Gson stored a bare array, but BeanMapper.toList is given maps that hold the array
			// under 'datas', as a server reply does. The array is wrapped here to match that
			// shape.
			Map data = new HashMap();
			data.put("datas", dataList);
			list = BeanMapper.toList(DuShuCategory.class, data);
		}
		return list;
	}

	/**
	 * Serializes the list to a JSON array and overwrites the single mall-category key.
	 */
	public void saveMallCategorys(List<DuShuCategory> datas) {
		String value = GsonHolder.getInstance().getGson()
				.toJson(datas);
		String key = "dushu_mall_categorys";
		savePref(key, value);
	}

	
	/**
	 * Fetches the mall categories and, inside the converter, refreshes the cache that
	 * loadDuShuCategoryItems reads.
	 */
	public void listMallCategorys(HttpModuleHandleListener callBack) {
		String url = "http://reader.example/dushuapi/api.s"
				+ "?h=DuShuQueryMallCategorysHandler";
		handle(url, new HashMap(), callBack, new IHttpJsonConvert() {
			@Override
			public Object convert(String s) {
				List<DuShuCategory> list = new ArrayList();
				try {
					Map data = GsonHolder.getInstance().getGson().fromJson(s, HashMap.class);
					list = BeanMapper.toList(DuShuCategory.class, data);
					// Only a non-empty result replaces the cache, so an empty or failed reply
					// keeps the previous categories available.
					if (list != null && list.size() > 0) {
						saveMallCategorys(list);
					}
				} catch (Exception ex) {

				}
				return list;
			}
		});

	}

	/**
	 * Persists the chosen category name for getSelectCategory.
	 */
	public void saveSelectCategory(String name) {
		String key = "dushu_select_category";
		savePref(key, name);
	}

	/**
	 * Returns the saved category, or the built-in default label when none has been saved.
	 */
	public String getSelectCategory() {
		String key = "dushu_select_category";
		return getPref(key, "全部");
	}

	
	/**
	 * Fetches groups for a category and type pair and caches them under 'dushu_groups_' + category
	 * + '_' + type. For example, category "a" and type "b" is read back with loadGroups("a_b").
	 * Neither value may be null, since URLEncoder.encode throws on null and only the encoding
	 * exception is caught.
	 */
	public void listGroupsByCategorys(String category, String type,
			HttpModuleHandleListener callBack) {
		String url = "http://reader.example/dushuapi/api.s"
				+ "?h=DuShuQueryByCategoryMenusHandler";

		// Form parameters as name/value pairs, with values already UTF-8 URL-encoded here.
		List list = new ArrayList();
		try {
			list.add(new BasicNameValuePair("category", URLEncoder.encode(
					category, "utf-8")));
			list.add(new BasicNameValuePair("type", URLEncoder.encode(type,
					"utf-8")));
		} catch (UnsupportedEncodingException e) {
		}

		handle(url, list, callBack, new IHttpJsonConvert() {
			@Override
			public Object convert(String s) {
				List<DuShuGroup> list = new ArrayList();
				try {
					Map data = GsonHolder.getInstance().getGson().fromJson(s, HashMap.class);
					list = BeanMapper.toList(DuShuGroup.class, data);
					// The cache write has its own catch, so a storage failure still returns the
					// parsed list.
					try {
						saveGroups(category + "_" + type, list);
					} catch (Exception e) {
					}
				} catch (Exception ex) {
				}
				return list;
			}
		});

	}

	
	/**
	 * Fetches the favored groups and caches them under the fixed 'favorgroups' suffix.
	 */
	public void listFavorGroups(HttpModuleHandleListener callBack) {
		String url = "http://reader.example/dushuapi/api.s"
				+ "?h=DuShuQueryFavorGroupHandler";

		handle(url, new ArrayList(), callBack, new IHttpJsonConvert() {
			@Override
			public Object convert(String s) {
				List<DuShuGroup> list = new ArrayList();
				try {
					Map data = GsonHolder.getInstance().getGson().fromJson(s, HashMap.class);
					list = BeanMapper.toList(DuShuGroup.class, data);
					try {
						saveGroups("favorgroups", list);
					} catch (Exception e) {
					}
				} catch (Exception ex) {

				}
				return list;
			}
		});

	}

	

	
	/**
	 * Works like listFavorGroups, but for the user's own groups, cached under 'mygroups'.
	 */
	public void listMyGroups(HttpModuleHandleListener callBack) {
		String url = "http://reader.example/dushuapi/api.s"
				+ "?h=DuShuQueryMyGroupHandler";

		handle(url, new ArrayList(), callBack, new IHttpJsonConvert() {
			@Override
			public Object convert(String s) {
				List<DuShuGroup> list = new ArrayList();
				try {
					Map data = GsonHolder.getInstance().getGson().fromJson(s, HashMap.class);
					list = BeanMapper.toList(DuShuGroup.class, data);
					try {
						saveGroups("mygroups", list);
					} catch (Exception e) {
					}
				} catch (Exception ex) {
				}
				return list;
			}
		});

	}

	
	/**
	 * Fetches the books shared by the current user and caches them through saveBook under
	 * 'mysharebook' before returning them.
	 */
	public void listMyShareBook(HttpModuleHandleListener callBack) {
		String url = "http://reader.example/dushuapi/api.s"
				+ "?h=DuShuQueryMyUploadBookHandler";

		handle(url, new ArrayList(), callBack, new IHttpJsonConvert() {
			@Override
			public Object convert(String s) {
				List<Book> bookList = new ArrayList();
				Map data;
				try {
					data = GsonHolder.getInstance().getGson().fromJson(s, HashMap.class);
					bookList = BeanMapper.toList(Book.class, data);
					try {
						saveBook("mysharebook", bookList);
					} catch (Exception e) {
					}
				} catch (Exception ex) {
				}
				return bookList;
			}

		});

	}

	/**
	 * Fetches the books shared in one group. The id goes unencoded into the URL, and a null id
	 * becomes the text "null" in both the URL and the cache key.
	 */
	public void listQuanziShareBook(final Long groupId,
			HttpModuleHandleListener callBack) {
		String url = "http://reader.example/dushuapi/api.s"
				+ "?h=DuShuQueryBookByQuanziHandler&groupId=" + groupId;

		handle(url, new ArrayList(), callBack, new IHttpJsonConvert() {
			@Override
			public Object convert(String s) {
				List<Book> bookList = new ArrayList();
				Map data;
				try {
					data = GsonHolder.getInstance().getGson().fromJson(s, HashMap.class);
					bookList = BeanMapper.toList(Book.class, data);
					try {
						saveBook("quanzi_sharebook_" + groupId, bookList);
					} catch (Exception e) {
					}
				} catch (Exception ex) {
				}
				return bookList;
			}

		});

	}

	/**
	 * Book list cache keyed by 'dushu_book_cache_' plus the given suffix. Each call overwrites
	 * that key.
	 */
	public void saveBook(String catetype, List<Book> list) {
		String value = GsonHolder.getInstance().getGson().toJson(list);
		String key = "dushu_book_cache_" + catetype;
		savePref(key, value);
	}

	/**
	 * Reverse of saveBook. Returns an empty list when the key was never written.
	 */
	public List<Book> loadBook(String catetype) {
		String key = "dushu_book_cache_" + catetype;
		String jsonObj = getPref(key, "");
		List<Book> list = new ArrayList<Book>();
		if (!TextUtils.isEmpty(jsonObj)) {
			List dataList = GsonHolder.getInstance().getGson()
					.fromJson(jsonObj, List.class);

			Map data = new HashMap();
			data.put("datas", dataList);
			list = BeanMapper.toList(Book.class, data);
		}
		return list;
	}

	/**
	 * Stores the raw detail reply for a group so that loadGroup can rebuild the group later
	 * without a request.
	 */
	public void saveGroup(Long id, String values) {
		String key = "dushu_group_detail_" + id;
		savePref(key, values);
	}

	/**
	 * Rebuilds a group from the reply cached by detailGroup, reading the same fields in the same
	 * way. Returns null when nothing is cached, and the catch turns any parsing or mapping error
	 * into null as well.
	 */
	public DuShuGroup loadGroup(Long id) {
		String key = "dushu_group_detail_" + id;
		String jsonObj = getPref(key, "");
		DuShuGroup group = null;
		if (TextUtils.isEmpty(jsonObj)) {
			return group;
		}
		try {
			// The text is parsed twice: JSONObject gives typed reads of join and the counters, and
			// the Gson map feeds BeanMapper.
			JSONObject resJson = new JSONObject(jsonObj);
			Map tmp = GsonHolder.getInstance().getGson()
					.fromJson(jsonObj, HashMap.class);

			group = BeanMapper.toBean(DuShuGroup.class, (Map) tmp.get("group"));
			if (!resJson.isNull("join")) {
				// Only a join value equal to "1", ignoring case, marks membership. Any other
				// value, or a missing key, leaves join as toBean set it.
				if ("1".equalsIgnoreCase(resJson.getString("join"))) {
					group.join = true;
				}
			}

			// Copies the 'users' array under 'datas' so that BeanMapper.toList maps it as the
			// member list.
			tmp.put("datas", tmp.get("users"));
			group.users = BeanMapper.toList(User.class, tmp);
			// The counters are optional. A missing or JSON-null key leaves the value that toBean
			// produced.
			if (!resJson.isNull("bookShareNum")) {
				group.setBookShareNum(resJson.getInt("bookShareNum"));
			}
			if (!resJson.isNull("joinNum")) {
				group.setJoinNum(resJson.getInt("joinNum"));
			}
		} catch (Exception ex) {
			group = null;
		}
		return group;

	}

	/**
	 * Fetches a group's detail and builds the same DuShuGroup that loadGroup does. The raw reply
	 * is cached only after the whole parse succeeds.
	 */
	public void detailGroup(final Long id, HttpModuleHandleListener callBack) {
		String url = "http://reader.example/dushuapi/api.s"
				+ "?h=DuShuDetailGroupHandler";
		List list = new ArrayList();
		try {
			list.add(new BasicNameValuePair("groupId", URLEncoder.encode(
					String.valueOf(id), "utf-8")));
		} catch (UnsupportedEncodingException e) {
		}

		handle(url, list, callBack, new IHttpJsonConvert() {
			@Override
			public Object convert(String s) {
				DuShuGroup group = null;
				try {
					JSONObject resJson = new JSONObject(s);
					Map tmp = GsonHolder.getInstance().getGson()
							.fromJson(s, HashMap.class);

					group = BeanMapper.toBean(DuShuGroup.class,
							(Map) tmp.get("group"));
					if (!resJson.isNull("join")) {
						if ("1".equalsIgnoreCase(resJson.getString("join"))) {
							group.join = true;
						}
					}

					tmp.put("datas", tmp.get("users"));
					group.users = BeanMapper.toList(User.class,
							tmp);
					if (!resJson.isNull("bookShareNum")) {
						group.setBookShareNum(resJson.getInt("bookShareNum"));
					}

					if (!resJson.isNull("joinNum")) {
						group.setJoinNum(resJson.getInt("joinNum"));
					}
					// Saving last means a reply that fails to parse never replaces the detail
					// cached earlier.
					saveGroup(id, s);
				} catch (Exception ex) {
					group = null;
				}
				return group;
			}
		});

	}

	/**
	 * Posts category and type to DuShuQueryByCategoryMenusHandler and maps the reply to Note beans
	 * without caching. Neither value may be null, for the same encoding reason as
	 * listGroupsByCategorys.
	 */
	public void listMyNote(String category, String type,
			HttpModuleHandleListener callBack) {
		String url = "http://reader.example/dushuapi/api.s"
				+ "?h=DuShuQueryByCategoryMenusHandler";

		List list = new ArrayList();
		try {
			list.add(new BasicNameValuePair("category", URLEncoder.encode(
					category, "utf-8")));
			list.add(new BasicNameValuePair("type", URLEncoder.encode(type,
					"utf-8")));
		} catch (UnsupportedEncodingException e) {
		}

		handle(url, list, callBack, new IHttpJsonConvert() {
			@Override
			public Object convert(String s) {
				List<Note> list = new ArrayList();
				try {
					Map data = GsonHolder.getInstance().getGson().fromJson(s, HashMap.class);
					list = BeanMapper.toList(Note.class, data);
				} catch (Exception ex) {
				}
				return list;
			}
		});

	}

	
	/**
	 * Fetches the category menus and caches them through saveMenus for loadMenus. A parse failure
	 * leaves the cache untouched and gives the callback an empty list.
	 */
	public void listCategorys(HttpModuleHandleListener callBack) {
		String url = "http://reader.example/dushuapi/api.s"
				+ "?h=DuShuQueryCategoryMenusHandler";
		handle(url, new HashMap(), callBack, new IHttpJsonConvert() {
			@Override
			public Object convert(String s) {
				List<DuShuCategory> list = new ArrayList<DuShuCategory>();
				try {
					Map data = GsonHolder.getInstance().getGson().fromJson(s, HashMap.class);
					list = BeanMapper.toList(DuShuCategory.class, data);
					try {
						saveMenus(list);
					} catch (Exception ex) {
					}

				} catch (Exception ex) {
				}
				return list;
			}
		});

	}

	/**
	 * Joins a group. addToGroup and removeFromGroup share one handler and differ only in the type
	 * value, "add" or "delete". The converter ignores the reply body and returns "ok".
	 */
	public void addToGroup(String groupId, HttpModuleHandleListener callBack) {
		String url = "http://reader.example/dushuapi/api.s"
				+ "?h=DuShuAddRemoveGroupHandler";

		List list = new ArrayList();
		try {
			list.add(new BasicNameValuePair("groupId", URLEncoder.encode(
					groupId, "utf-8")));
			list.add(new BasicNameValuePair("type", URLEncoder.encode("add",
					"utf-8")));
		} catch (UnsupportedEncodingException e) {
		}

		handle(url, list, callBack, new IHttpJsonConvert() {
			@Override
			public Object convert(String s) {
				return "ok";
			}
		});

	}

	/**
	 * Leaves a group through the same handler with type "delete". The reply body is likewise
	 * ignored.
	 */
	public void removeFromGroup(String groupId,
			HttpModuleHandleListener callBack) {
		String url = "http://reader.example/dushuapi/api.s"
				+ "?h=DuShuAddRemoveGroupHandler";

		List list = new ArrayList();
		try {
			list.add(new BasicNameValuePair("groupId", URLEncoder.encode(
					groupId, "utf-8")));
			list.add(new BasicNameValuePair("type", URLEncoder.encode(
					"delete", "utf-8")));
		} catch (UnsupportedEncodingException e) {
		}

		handle(url, list, callBack, new IHttpJsonConvert() {
			@Override
			public Object convert(String s) {
				return "ok";
			}
		});

	}

	/**
	 * Passes a DuShuGroup bean to handle as the request parameters instead of a pair list. A null
	 * groupId leaves the id unset, and a non-null one is copied in, so one handler receives both
	 * cases.
	 */
	public void createGroup(Long groupId, String name, String remark,
			String imgUrl, String category, String type,
			HttpModuleHandleListener callBack) {
		String url = "http://reader.example/dushuapi/api.s"
				+ "?h=DuShuCreateGroupHandler";

		DuShuGroup group = new DuShuGroup();
		group.setCategory(category);
		group.setType(type);
		group.setImgUrl(imgUrl);
		group.setName(name);
		group.setRemark(remark);
		if (groupId != null) {
			group.setId(groupId);
		}

		handle(url, group, callBack, new IHttpJsonConvert() {
			@Override
			public Object convert(String s) {
				// The result string is the fixed failure text by default, the fixed success text
				// when code is 200, and otherwise the server's msg. A body that is not JSON, or
				// that lacks 'code', keeps the failure text.
				String value = "创建失败";
				try {
					JSONObject result = new JSONObject(s);
					if (result.getInt("code") == 200) {
						value = "操作成功";
					} else {
						value = result.getString("msg");
					}
				} catch (Exception ex) {

				}
				return value;
			}
		});

	}
	
	/**
	 * Deletes one of the user's shared books. The id travels in the URL, a plain Object is passed
	 * as the parameters, and the reply is read with the createGroup rule.
	 */
	public void deleteMyShareBook(Long bookId,HttpModuleHandleListener callBack) {
		String url = "http://reader.example/dushuapi/api.s"
				+ "?h=DuShuDeleteLocalBookHandler&bookId="+bookId;

		handle(url, new Object(), callBack, new IHttpJsonConvert() {
			@Override
			public Object convert(String s) {
				String value = "创建失败";
				try {
					JSONObject result = new JSONObject(s);
					if (result.getInt("code") == 200) {
						value = "操作成功";
					} else {
						value = result.getString("msg");
					}
				} catch (Exception ex) {
				}
				return value;
			}
		});

	}
	
	/**
	 * Deletes a book message by id. The result string follows the same code-200, msg or default
	 * rule as createGroup.
	 */
	public void deleteBookMsg(Long id,HttpModuleHandleListener callBack) {
		String url = "http://reader.example/dushuapi/api.s"
				+ "?h=DuShuDeleteBookMsgHandler&id="+id;

		handle(url, new Object(), callBack, new IHttpJsonConvert() {
			@Override
			public Object convert(String s) {
				String value = "创建失败";
				try {
					JSONObject result = new JSONObject(s);
					if (result.getInt("code") == 200) {
						value = "操作成功";
					} else {
						value = result.getString("msg");
					}
				} catch (Exception ex) {
				}
				return value;
			}
		});

	}
	
	/**
	 * Deletes a group by id, with the same reply rule as createGroup.
	 */
	public void deleteMyQuanzi(Long groupId,HttpModuleHandleListener callBack) {
		String url = "http://reader.example/dushuapi/api.s"
				+ "?h=DuShuDeleteQuanziHandler&groupId="+groupId;

		handle(url, new Object(), callBack, new IHttpJsonConvert() {
			@Override
			public Object convert(String s) {
				String value = "创建失败";
				try {
					JSONObject result = new JSONObject(s);
					if (result.getInt("code") == 200) {
						value = "操作成功";
					} else {
						value = result.getString("msg");
					}
				} catch (Exception ex) {
				}
				return value;
			}
		});

	}

	/**
	 * Posts a comment on a book into a group. bookId and groupId are sent raw, while content and
	 * addrInfo are URL-encoded. location and addrInfo are added only when PositionMgr returns
	 * non-empty values.
	 */
	public void shareBookComment(String content,
			String bookId, Long groupId, HttpModuleHandleListener callBack) {
		String url = "http://reader.example/dushuapi/api.s"
				+ "?h=DuShuAddBookCommentHandler";
		List list = new ArrayList();
		try {
			list.add(new BasicNameValuePair("id", bookId));
			list.add(new BasicNameValuePair("content", URLEncoder.encode(
					content, "utf-8")));
			list.add(new BasicNameValuePair("groupId", String
					.valueOf(groupId)));

			String position = PositionMgr.getPositionMgr(
					AppContext.getInstance().getApplicationContext())
					.getPosition();
			String addrInfo = PositionMgr.getPositionMgr(
					AppContext.getInstance().getApplicationContext())
					.getAddrInfo();
			if (!TextUtils.isEmpty(position)) {
				list.add(new BasicNameValuePair("location", position));
			}

			if (!TextUtils.isEmpty(addrInfo)) {
				list.add(new BasicNameValuePair("addrInfo", URLEncoder.encode(addrInfo, "utf-8")));
			}
		} catch (Exception e) {
		}
		// handle runs even if building the list threw, so the request then carries only the pairs
		// added before the error.
		handle(url, list, callBack, new IHttpJsonConvert() {
			@Override
			public Object convert(String s) {
				String value = "创建失败";
				try {
					JSONObject result = new JSONObject(s);
					if (result.getInt("code") == 200) {
						value = "操作成功";
					} else {
						value = result.getString("msg");
					}
				} catch (Exception ex) {
				}
				return value;
			}
		});

	}

	/**
	 * Opens a local file and loads every chapter's text. It copies those chapters into the
	 * caller's localBook, writes that object as JSON to jsonFile, and completes with its local
	 * path.
	 */
	public void openLocalFileToDisk(final LocalBook localBook,
			final File jsonFile, final HttpModuleHandleListener listener) {
		LocalBookMgr.getLocalBookMgr().openLocalBook(localBook.getLocalPath(),
				new OpenBookListener() {
					@Override
					public void open(OpenBookResult ret, LocalBook book) {
						// A non-200 result is reported through onFail. With a non-null msg it also
						// shows a toast and returns; with a null msg execution continues to the
						// book check below.
						if (ret.getCode() != 200) {
							String msg = ret.getMsg();
							listener.onFail(msg, msg);
							if (msg != null) {
								ToastUtil.show(msg);
								return;
							}

						}
						// A null book only produces a toast; the listener gets no callback from
						// this branch.
						if (book == null) {
							ToastUtil.show("不支持此文件");
						} else {
							List<LocalBookChapter> chaps = book.getChapters();
							if (chaps != null) {
								// Each chapter is filled with its text by index before
								// serializing, so the written JSON carries the text.
								for (int i = 0; i < chaps.size(); i++) {
									chaps.get(i).setContent(
											book.chaptorContentByIndex(i));
								}
							}
							// The caller's localBook, not the freshly opened book, is written and
							// returned, so its own fields are kept alongside the new chapters.
							localBook.setChapters(book.getChapters());
							FileUtil.writeFileString(
									GsonHolder.getInstance().getGson()
											.toJson(localBook), jsonFile);
							listener.onComplete(localBook.getLocalPath(),
									localBook);

						}
					}
				});
	}

	/**
	 * Writes an already loaded book back to jsonFile without reopening the source file.
	 */
	public void rewriteLocalFileToDisk(LocalBook localBook, File jsonFile) {
		FileUtil.writeFileString(
				GsonHolder.getInstance().getGson().toJson(localBook),
				jsonFile);
	}

	/**
	 * Works like openLocalFileToDisk but starts from a path. The opened book itself is written and
	 * returned, with fileName as the first argument to onComplete.
	 */
	public void openLocalFileToFile(final String fileName, final File jsonFile,
			final HttpModuleHandleListener listener) {
		LocalBookMgr.getLocalBookMgr().openLocalBook(fileName,
				new OpenBookListener() {
					@Override
					public void open(OpenBookResult ret, LocalBook book) {
						if (ret.getCode() != 200) {
							String msg = ret.getMsg();
							listener.onFail(msg, msg);
							if (msg != null) {
								ToastUtil.show(msg);
								return;
							}

						}
						if (book == null) {
							ToastUtil.show("不支持此文件");
						} else {
							List<LocalBookChapter> chaps = book.getChapters();
							if (chaps != null) {
								for (int i = 0; i < chaps.size(); i++) {
									chaps.get(i).setContent(
											book.chaptorContentByIndex(i));
								}
							}
							FileUtil.writeFileString(
									GsonHolder.getInstance().getGson()
											.toJson(book), jsonFile);
							listener.onComplete(fileName, book);
						}
					}
				});
	}

	/**
	 * Submits several uploaded file URLs in one request, sent as a single JSON array string under
	 * 'urls', for example ["a.txt","b.txt"]. location is sent raw and addrInfo URL-encoded, each
	 * only when non-empty.
	 */
	public void submitLocalBooks(List<String> urls, String location,
			String addrInfo, HttpModuleHandleListener callBack) {
		String url = "http://reader.example/dushuapi/api.s"
				+ "?h=DuShuImportLocalBooksHandler";
		List list = new ArrayList();
		String data = GsonHolder.getInstance().getGson()
				.toJson(urls);
		list.add(new BasicNameValuePair("urls", data));
		if (!TextUtils.isEmpty(location)) {
			list.add(new BasicNameValuePair("location", location));
		}

		if (!TextUtils.isEmpty(addrInfo)) {
			try {
				list.add(new BasicNameValuePair("addrInfo", URLEncoder.encode(
						addrInfo, "utf-8")));
			} catch (Exception e) {
			}
		}
		handle(url, list, callBack, new IHttpJsonConvert() {
			@Override
			public Object convert(String s) {
				String value = "创建失败";
				try {
					JSONObject result = new JSONObject(s);
					if (result.getInt("code") == 200) {
						value = "操作成功";
					} else {
						value = result.getString("msg");
					}
				} catch (Exception ex) {
				}
				return value;
			}
		});

	}

	/**
	 * Single-book import with every field URL-encoded. All fields except author must be non-null,
	 * since URLEncoder.encode throws on null and only the encoding exception is caught. A null
	 * groupId is sent as the text "null".
	 */
	@Deprecated
	public void submitLocalBook(String fileUrl, String author, String title,
			String subtitle, String imgUrl, String category, String type,
			Long groupId, HttpModuleHandleListener callBack) {
		String url = "http://reader.example/dushuapi/api.s"
				+ "?h=DuShuImportLocalBookHandler";
		List list = new ArrayList();
		try {
			list.add(new BasicNameValuePair("book", URLEncoder.encode(fileUrl,
					"utf-8")));
			list.add(new BasicNameValuePair("title", URLEncoder.encode(title,
					"utf-8")));
			list.add(new BasicNameValuePair("subtitle", URLEncoder.encode(
					subtitle, "utf-8")));
			list.add(new BasicNameValuePair("imgUrl", URLEncoder.encode(imgUrl,
					"utf-8")));
			list.add(new BasicNameValuePair("category", URLEncoder.encode(
					category, "utf-8")));
			list.add(new BasicNameValuePair("type", URLEncoder.encode(type,
					"utf-8")));
			list.add(new BasicNameValuePair("groupId", URLEncoder.encode(
					String.valueOf(groupId), "utf-8")));
			if (!TextUtils.isEmpty(author)) {
				list.add(new BasicNameValuePair("author", URLEncoder.encode(
						author, "utf-8")));
			}
		} catch (UnsupportedEncodingException e) {
		}
		handle(url, list, callBack, new IHttpJsonConvert() {
			@Override
			public Object convert(String s) {
				String value = "创建失败";
				try {
					JSONObject result = new JSONObject(s);
					if (result.getInt("code") == 200) {
						value = "操作成功";
					} else {
						value = result.getString("msg");
					}
				} catch (Exception ex) {
				}
				return value;
			}
		});

	}

	/**
	 * Highest message id stored by pullQuanziMsg, or 0 before the first stored value.
	 */
	private Long getLastQuanziMsgId() {
		String key = "quanzi_msg_last_pull_id";
		return getPref(key, 0l);
	}

	/**
	 * Written only from pullQuanziMsg's converter in this class.
	 */
	final void saveLastQuanziMsgId(Long id) {
		String key = "quanzi_msg_last_pull_id";
		savePref(key, id);
	}

	
	/**
	 * Asks for the up counts of a batch of messages. A null or empty list returns at once without
	 * a request, so callBack is never called in that case.
	 */
	public void pullBookMsgUps(List<BookMsg> dataList,
			HttpModuleHandleListener callBack) {
		if (dataList == null || dataList.size() < 1)
			return;
		// comma-separated list of message ids
		StringBuilder builder = new StringBuilder("");
		boolean isFirst = true;
		// Joins the ids with commas; ids 5, 9 and 12 give "5,9,12".
		for (int i = 0; i < dataList.size(); i++) {
			if (isFirst) {
				builder.append(dataList.get(i).getId());
				isFirst = false;
			} else {
				builder.append(",").append(dataList.get(i).getId());
			}
		}
		String ids = builder.toString();
		String url = "http://reader.example/dushuapi/api.s"
				+ "?h=QueryUpsCommentHandler&ids=" + ids;
		handle(url, new HashMap(), callBack, new IHttpJsonConvert() {
			@Override
			public Object convert(String s) {
				// Maps each message id to its count, read from the 'data' object of the reply. A
				// missing 'data' object gives an empty map.
				Map<String, Integer> ups = new HashMap();
				try {
					Map data = GsonHolder.getInstance().getGson()
							.fromJson(s, HashMap.class);
					data = (Map) data.get("data");
					if (data != null) {
						Iterator it = data.entrySet().iterator();

						while (it.hasNext()) {
							Map.Entry pairs = (Map.Entry) it.next();
							String key = (String) pairs.getKey();
							// Gson reads untyped JSON numbers as Double, so each value goes
							// through its string form and is truncated: 3 arrives as 3.0 and is
							// stored as 3.
							Double value = Double.parseDouble(String
									.valueOf(pairs.getValue()));
							ups.put(key, value.intValue());
						}
					}
				} catch (Exception ex) {
				}
				return ups;
			}
		});

	}

	
	/**
	 * Pages of messages near a location. location and page go unencoded into the URL, and the
	 * reply maps to BookMsg beans with no caching.
	 */
	public void pullRoundBookMsg(String location, int page,
			HttpModuleHandleListener callBack) {
		String url = "http://reader.example/dushuapi/api.s"
				+ "?h=DuShuQueryRoundMsgHandler&location=" + location
				+ "&page=" + page;

		handle(url, new Object(), callBack, new IHttpJsonConvert() {
			@Override
			public Object convert(String s) {
				List<BookMsg> dataList = new ArrayList();
				try {
					Map data = GsonHolder.getInstance().getGson()
							.fromJson(s, HashMap.class);
					dataList = BeanMapper.toList(BookMsg.class,
							data);
				} catch (Exception ex) {
				}
				return dataList;
			}

		});
	}

	
	/**
	 * Same paging and mapping, for the messages of one user id.
	 */
	public void pullBookMsgByPersonId(String id, int page,
			HttpModuleHandleListener callBack) {
		String url = "http://reader.example/dushuapi/api.s"
				+ "?h=DuShuQueryBookMsgByUserIdHandler&id=" + id + "&page="
				+ page;

		handle(url, new Object(), callBack, new IHttpJsonConvert() {
			@Override
			public Object convert(String s) {
				List<BookMsg> dataList = new ArrayList();
				try {
					Map data = GsonHolder.getInstance().getGson()
							.fromJson(s, HashMap.class);
					dataList = BeanMapper.toList(BookMsg.class,
							data);
				} catch (Exception ex) {
				}
				return dataList;
			}

		});
	}

	
	/**
	 * Same paging and mapping, for the messages about one book id.
	 */
	public void pullBookMsgByBookId(String id, int page,
			HttpModuleHandleListener callBack) {
		String url = "http://reader.example/dushuapi/api.s"
				+ "?h=DuShuQueryBookMsgByBookIdHandler&id=" + id + "&page="
				+ page;

		handle(url, new Object(), callBack, new IHttpJsonConvert() {
			@Override
			public Object convert(String s) {
				List<BookMsg> dataList = new ArrayList();
				try {
					Map data = GsonHolder.getInstance().getGson()
							.fromJson(s, HashMap.class);
					dataList = BeanMapper.toList(BookMsg.class,
							data);
				} catch (Exception ex) {
				}
				return dataList;
			}

		});
	}
	
	
	/**
	 * Fetches the current user's own messages, without paging or caching.
	 */
	public void pullMyNoteMsg(
			HttpModuleHandleListener callBack) {
		getLastQuanziMsgId();
		String url = "http://reader.example/dushuapi/api.s"
				+ "?h=DuShuQueryMyBookMsgHandler";

		handle(url, new HashMap(), callBack, new IHttpJsonConvert() {
			@Override
			public Object convert(String s) {
				List<BookMsg> dataList = new ArrayList();
				try {
					Map data = GsonHolder.getInstance().getGson()
							.fromJson(s, HashMap.class);
					dataList = BeanMapper.toList(BookMsg.class,
							data);
				} catch (Exception ex) {
				}
				return dataList;
			}

		});
	}
	

	/**
	 * Same paging and mapping, for the messages in one group.
	 */
	public void pullBookMsgByGroup(String id, int page,
			HttpModuleHandleListener callBack) {
		String url = "http://reader.example/dushuapi/api.s"
				+ "?h=DuShuQueryGroupMsgHandler&id=" + id + "&page=" + page;

		handle(url, new Object(), callBack, new IHttpJsonConvert() {
			@Override
			public Object convert(String s) {
				List<BookMsg> dataList = new ArrayList();
				try {
					Map data = GsonHolder.getInstance().getGson()
							.fromJson(s, HashMap.class);
					dataList = BeanMapper.toList(BookMsg.class,
							data);
				} catch (Exception ex) {
				}
				return dataList;
			}

		});
	}

	
	/**
	 * Incremental pull: sends the last stored id and, after mapping, stores the largest id seen,
	 * so the next call starts from there.
	 */
	public void pullQuanziMsg(HttpModuleHandleListener callBack) {
		final Long lastPull = getLastQuanziMsgId();
		String url = "http://reader.example/dushuapi/api.s"
				+ "?h=DuShuBookMsgHandler&lastId=" + lastPull;

		handle(url, new HashMap(), callBack, new IHttpJsonConvert() {
			@Override
			public Object convert(String s) {
				List<BookMsg> dataList = new ArrayList();
				try {
					Map data = GsonHolder.getInstance().getGson()
							.fromJson(s, HashMap.class);
					dataList = BeanMapper.toList(BookMsg.class,
							data);
					// remember the highest id seen for the next incremental pull
					Long maxId = lastPull;
					// Starting from lastPull keeps the stored id from moving backwards. With
					// lastPull 40 and replies 41, 45 and 43 it saves 45, and an empty reply saves
					// 40 again.
					if (dataList != null) {
						for (BookMsg msg : dataList) {
							maxId = Math.max(maxId, msg.getId());
						}
					}
					// Reached only if parsing and mapping succeed. An exception skips it and
					// leaves the old id, so the same range is requested again next time.
					saveLastQuanziMsgId(maxId);
				} catch (Exception ex) {
				}
				return dataList;
			}

		});
	}

	/**
	 * Group list cache keyed by 'dushu_groups_' plus a suffix such as 'mygroups', 'favorgroups' or
	 * a category_type pair.
	 */
	public void saveGroups(String catetype, List<DuShuGroup> list) {
		String value = GsonHolder.getInstance().getGson().toJson(list);
		String key = "dushu_groups_" + catetype;
		savePref(key, value);
	}

	/**
	 * Reads what saveGroups wrote under the same suffix. Returns an empty list when the key is
	 * absent.
	 */
	public List<DuShuGroup> loadGroups(String catetype) {
		String key = "dushu_groups_" + catetype;
		String jsonObj = getPref(key, "");
		List<DuShuGroup> list = new ArrayList<DuShuGroup>();
		if (!TextUtils.isEmpty(jsonObj)) {
			List dataList = GsonHolder.getInstance().getGson()
					.fromJson(jsonObj, List.class);

			Map data = new HashMap();
			data.put("datas", dataList);
			list = BeanMapper.toList(DuShuGroup.class, data);
		}
		return list;
	}

	/**
	 * Reads the categories saved by saveMenus, which use a key separate from the mall categories.
	 */
	public List<DuShuCategory> loadMenus() {
		String key = "dushu_categorys";
		String jsonObj = getPref(key, "");
		List<DuShuCategory> list = new ArrayList<DuShuCategory>();
		if (!TextUtils.isEmpty(jsonObj)) {
			List dataList = GsonHolder.getInstance().getGson()
					.fromJson(jsonObj, List.class);

			Map data = new HashMap();
			data.put("datas", dataList);
			list = BeanMapper.toList(DuShuCategory.class, data);
		}
		return list;
	}

	/**
	 * Overwrites the menu cache with the given list as a JSON array.
	 */
	public void saveMenus(List<DuShuCategory> datas) {
		String value = GsonHolder.getInstance().getGson()
				.toJson(datas);
		String key = "dushu_categorys";
		savePref(key, value);
	}

	/**
	 * Keeps a single last-read local book, replaced on each call.
	 */
	public void saveLastReadLocalBook(LocalBook book) {
		String key = "lastread_localbook";
		String value = GsonHolder.getInstance().getGson().toJson(book);
		savePref(key, value);
	}

	/**
	 * Gson returns null for an empty string, so with nothing saved this returns null rather than
	 * an empty book.
	 */
	public LocalBook getLastReadLocalBook() {
		String key = "lastread_localbook";
		String jsonObj = getPref(key, "");
		return GsonHolder.getInstance().getGson()
				.fromJson(jsonObj, LocalBook.class);
	}

	/**
	 * Keeps a single last-read network book, replaced on each call.
	 */
	public void saveLastReadNetBook(Book book) {
		String key = "lastread_netbook";
		String value = GsonHolder.getInstance().getGson().toJson(book);
		savePref(key, value);
	}

	/**
	 * Like getLastReadLocalBook, this returns null when nothing has been saved.
	 */
	public Book getLastReadNetBook() {
		String key = "lastread_netbook";
		String jsonObj = getPref(key, "");
		return GsonHolder.getInstance().getGson().fromJson(jsonObj,
				Book.class);
	}

}
