/*
 * Lets the user fill in a circle's name, description, category, type and cover image, then sends
 * them through DushuDataMan.createGroup. If a DuShuGroup is passed in the intent under "group",
 * the form is prefilled from it. A cover comes from the camera or gallery via PublishImageHelper,
 * is cropped into the single file held in image, shown, and uploaded on a background thread, and
 * the returned URL is stored in imgUrl. submit only sends once imgUrl is set, so a tap without a
 * URL starts the upload instead and the user must tap again. Category and type lists come from the
 * cached menus, where a type's parentId is its category's id.
 */
package com.tormevex.rtool.dushu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormevex.publish.util.PublishImageHelper;
import com.tormevex.publish.view.ImageSelectorListener;
import com.tormevex.publish.view.PublishImageSelector;
import com.tormevex.rtool.EToolActivity;
import com.tormevex.rtool.R;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.util.BitmapUtil;
import com.tormevex.rtool.util.FileUploader;
import com.tormevex.rtool.util.ImageLoader2;
import com.tormevex.rtool.util.ToastUtil;
import com.tormevex.rtool.view.ListDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AddQuanziActivity extends EToolActivity implements ImageSelectorListener
{
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_GALLERY = 2;
	private static final int REQUEST_CROP = 3;
	private DuShuGroup group;
	protected File image;
	PublishImageSelector mImageSelector;
	View bgPanel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dushu_addquanzi);
		
		// One target file per activity instance: the camera writes the photo here and every crop
		// writes its output here, so a later pick overwrites an earlier one.
		image = new File(PublishImageHelper.getImageDir(this), PublishImageHelper.newImageFileName());
		// May be null; then the form starts empty and createGroup receives a null id.
		group = (DuShuGroup) getIntent().getSerializableExtra("group");

		bgPanel = findViewById(R.id.bgPanel);
		mImageSelector = (PublishImageSelector) findViewById(R.id.lv_choose_image);
		mImageSelector.setImageSelectorActionListener(this);
		
		findViewById(R.id.submitBtn).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				submit();
			}
			
		});
		
		content = (TextView) findViewById(R.id.content);
		title = (TextView) findViewById(R.id.title);
		addBookImage = (ImageView) findViewById(R.id.addBookImage);

		addBookImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The same button toggles: with an image shown it clears the preview and both
				// imgUrl and imgPath, so submit will need a new image; otherwise it opens the
				// selector.
				if (isFillImage)
				{
					bookImage.setImageBitmap(null);
					bookImage.setVisibility(View.GONE);
					addBookImage.setImageResource(R.drawable.additem);
					isFillImage = false;
					imgUrl = null;
					imgPath = null;
				}
				else
				{
					showImageSelector();
				}
			}
		});
		
		bookImage = (ImageView) findViewById(R.id.bookImage);
		progressDialog = new ProgressDialog(this);
		categoryText = (TextView)findViewById(R.id.categoryText);
		typeText = (TextView)findViewById(R.id.typeText);
		
		categoryText.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				List<String> categorys = listDuShuCategorys();
				
				ListDialog listDialog = new ListDialog(AddQuanziActivity.this, categorys);
				listDialog.setItemClickListener(new ListDialog.ItemClickListener(){

					@Override
					public void click(int index, String item)
					{
						categoryText.setText(item);
						// A new category invalidates the chosen type, so the type falls back to
						// the 全部 entry.
						typeText.setText("全部");
					}});
				listDialog.show();
			}});
		
		typeText.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				String category = categoryText.getText().toString();
				// Types are looked up by category name, so the 全部 placeholder has no types to
				// offer.
				if("全部".equalsIgnoreCase(category)){
					ToastUtil.show("请选择主分类");
					return;
				}
				List<String> types = listDuShuTypes(category);
				
				ListDialog listDialog = new ListDialog(AddQuanziActivity.this, types);
				listDialog.setItemClickListener(new ListDialog.ItemClickListener(){

					@Override
					public void click(int index, String item)
					{
						typeText.setText(item);
					}});
				listDialog.show();
			}});
		
		bgPanel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				// Tapping the dimmed background dismisses the selector without picking anything.
				mImageSelector.setVisibility(View.GONE);
				bgPanel.setVisibility(View.GONE);
			}});
		refreshGroup();
	}

	public void showImageSelector()
	{
		mImageSelector.setVisibility(View.VISIBLE);
		bgPanel.setVisibility(View.VISIBLE);
		PublishImageHelper.openImageSelector(this, mImageSelector);
	}
	
	/**
	 * Two passes over the cached menus: first find the id of the entry with a negative parentId
	 * whose name matches category ignoring case, then collect every entry with a positive parentId
	 * equal to that id. If no name matches, parentId stays -2, which no positive parentId can
	 * equal, so only 全部 is returned. Example: a category with id 7 yields 全部 plus the names of all
	 * entries whose parentId is 7.
	 */
	final List<String> listDuShuTypes(String category){
		List<DuShuCategory> menus = DushuDataMan.getDataMan().loadMenus();
		List<String> items = new ArrayList<String>();
		
		items.add("全部");
		
		Long parentId = -2L;
		for(DuShuCategory dc : menus){
			if(dc.getParentId() == null || dc.getParentId() >= 0)
				continue;
			if(category.equalsIgnoreCase(dc.getName())){
				parentId = dc.getId();
				break;
			}
		}
		
		for(DuShuCategory dc : menus){
			if(dc.getParentId() == null || dc.getParentId() <= 0)
				continue;
			
			if(dc.getParentId().equals(parentId))
				items.add(dc.getName());
		}
		return items;
	}

	/**
	 * Copies each non-empty field of the passed group into the form; the cover is only reused when
	 * its URL starts with http, and then it counts as already uploaded, so submit can proceed
	 * without a new image.
	 */
	private void refreshGroup()
	{
		if(group != null) {
			if(!TextUtils.isEmpty(group.getRemark())){
				content.setText(group.getRemark());
			}
			
			if(!TextUtils.isEmpty(group.getName())){
				title.setText(group.getName());
			}
			
			if(!TextUtils.isEmpty(group.getCategory())){
				categoryText.setText(group.getCategory());
			}
			
			
			if(!TextUtils.isEmpty(group.getType())){
				typeText.setText(group.getType());
			}
			
			if(!TextUtils.isEmpty(group.getImgUrl()) && group.getImgUrl().startsWith("http")){
				imgUrl = group.getImgUrl();
				ImageLoader2.display(bookImage, imgUrl);
				isFillImage = true;
				addBookImage.setImageResource(R.drawable.removeitem);
				bookImage.setVisibility(View.VISIBLE);
			}
		}
	}
	
	ProgressDialog progressDialog = null;
	private TextView content;
	private TextView title;
	ImageView addBookImage;
	ImageView bookImage;
	TextView categoryText;
	TextView typeText;
	
	/**
	 * Top-level entries are those whose parentId is null or negative; 全部 is always first, so the
	 * list is never empty even when no menus are cached.
	 */
	final List<String> listDuShuCategorys(){
		List<DuShuCategory> menus = DushuDataMan.getDataMan().loadMenus();
		List<String> items = new ArrayList<String>();
		
		items.add("全部");
		for(DuShuCategory dc : menus){
			if(dc.getParentId() != null && dc.getParentId() >= 0)
				continue;
			
			items.add(dc.getName());
		}
		return items;
	}
	
	final void submit(){
		String name = title.getText().toString();
		if(name == null || name.trim().length() < 1){
			ToastUtil.show("请填写圈子名称");
			return;
		}
		
		String remark = content.getText().toString();
		if(remark == null || remark.trim().length() < 1){
			ToastUtil.show("请填写圈子描述");
			return;
		}
		
		// No uploaded URL yet: start or retry the upload and stop. imgUrl is filled
		// asynchronously, so the user has to tap submit again once the upload finishes; with no
		// chosen image, uploadImage only shows a toast.
		if(imgUrl == null){
			ToastUtil.show("正在上传图片，请稍等");
			uploadImage();
			return;
		}
		
		String category = categoryText.getText().toString();
		String type = typeText.getText().toString();
		
		// A null id is passed when no group came with the intent; otherwise the existing group's
		// id goes along.
		Long groupid = null;
		if(group != null)
			groupid = group.getId();
		
		DushuDataMan.getDataMan().createGroup(groupid, name, remark, imgUrl, category, type, new HttpModuleHandleListener()
		{
			
			@Override
			public void onFail(Object tag, String errorMsg)
			{
				ToastUtil.show("创建失败");
			}
			
			@Override
			public void onComplete(Object tag, Object o)
			{
				String value = (String)o;
				// Finishes on a null result or the success message; any other string is shown to
				// the user as the reason, and the form stays open.
				if(value == null || "操作成功".equalsIgnoreCase(value)){
					finish();
				}else{
					ToastUtil.show(value);
				}
			}
		});
	}

	@Override
	public void onPhotoTake()
	{
		// The camera is told to write straight into image, so onActivityResult can crop that same
		// path.
		Uri imageUri = Uri.fromFile(image);
		PublishImageHelper.takePhoto(this, imageUri, REQUEST_CAMERA);
	}

	@Override
	public void onImageSelect()
	{
		PublishImageHelper.pickImage(this, REQUEST_GALLERY);
	}

	@Override
	public void onImageCancel()
	{
	}
	
	boolean isFillImage = false;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// On cancel or failure the selector panel stays open, since the hiding at the end is
		// skipped too.
		if (resultCode != Activity.RESULT_OK)
		{
			return;
		}
		
		switch (requestCode)
		{
		case REQUEST_CAMERA:
			// Source and destination are the same file, so the cropped result replaces the raw
			// photo.
			PublishImageHelper.cropImage(this, image.getAbsolutePath(), image.getAbsolutePath(), REQUEST_CROP);
			break;
		case REQUEST_GALLERY:
			if (data.getData() != null)
			{
				PublishImageHelper.cropImage(this, data.getData(), image.getAbsolutePath(), REQUEST_CROP);
			}
			break;
		case REQUEST_CROP:
			if (image != null)
			{
				// Uploading starts as soon as the cropped image is shown, so imgUrl can be ready
				// by the time submit is pressed.
				Bitmap bitmap = BitmapUtil.loadBitmap(this, image.getAbsolutePath());
				if (bitmap != null)
				{
					bookImage.setVisibility(View.VISIBLE);
					bookImage.setImageBitmap(bitmap);
					addBookImage.setImageResource(R.drawable.removeitem);
					isFillImage = true;
					imgPath = image.getAbsolutePath();
					uploadImage();
				}
			}
			break;
		}
		// Reached for every successful result, whichever request code it carried.
		bgPanel.setVisibility(View.GONE);
		mImageSelector.setVisibility(View.GONE);
	}
	
	final void showLoadingView(final String msg)
	{
		// Posted to waitHandler so the dialog is touched on the thread that created the handler,
		// even when called from the upload thread; it is only shown if not already showing, so
		// repeated calls don't stack.
		waitHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if ((progressDialog != null) && !progressDialog.isShowing())
				{
					progressDialog.setMessage(msg);
					progressDialog.show();
				}
			}
		});
	}
	
	/**
	 * Created during field initialisation, so it is bound to the looper of the thread that
	 * constructs the activity.
	 */
	private Handler waitHandler = new Handler();

	int uploadCount = 0;
	private String imgPath = null;
	public void uploadImage()
	{
		try
		{
			if (imgPath == null)
			{
				ToastUtil.show("图片不能为空");
			}
			else
			{
				uploadCount = 0;
				
				final File file = new File(imgPath);
				final Map<String, String> map = new HashMap();
			    // The network call runs off the calling thread; each way out of it (success, error
			    // code or exception) posts a dismiss of the progress dialog.
			    new Thread(new Runnable() {

						@Override
						public void run()
						{
							showLoadingView("正在上传图片，请稍等");
							try
							{
								String value = FileUploader.upload("http://upload.example/filesystem/file.s", map, new File[]{file});
								JSONObject obj = new JSONObject(value);
								// Only a code of "200" counts as success; the image URL is then
								// read from the file0 field of the same JSON response, and
								// optString stores an empty string if that field is absent.
								if (!"200".equals(obj.optString("code")))
								{
									uploadCount = 0;
									ToastUtil.show("图片上传失败，请重新操作");
									dismissLoadingView();
								}
								else
								{
									imgUrl = obj.optString("file0");
									uploadCount = 1;
									dismissLoadingView();
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
								uploadCount = 0;
								ToastUtil.show("图片上传失败，请重新操作");
								dismissLoadingView();
							}
						} 
			    }).start();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			dismissLoadingView();
		}
	}
	
	final void dismissLoadingView()
	{
		// Like showLoadingView, posted through waitHandler; it only dismisses a dialog that is
		// showing.
		waitHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if ((progressDialog != null) && progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}
		});
	}
	
	String imgUrl = null;

	@Override
	protected void onResume() {
		super.onResume();
		
	}
}
