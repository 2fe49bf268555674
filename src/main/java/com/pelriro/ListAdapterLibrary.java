/*
 * Shows downloaded PDFs as a grid of covers padded with blank cells; the PDFs are given as file
 * names relative to a folder on external storage. A tap opens the PDF in MuPDFActivity, or in edit
 * mode deletes the file and sends "remove_pdf" to coversListener. Edit mode is a static flag set
 * through setEditMode, so every instance of this adapter shares it, and it only shows on rows
 * bound after it changes.
 */
package com.pelriro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.artifex.mupdfdemo.MuPDFActivity;

import es.itbook.rockaxis.R;

import java.io.File;
import java.util.ArrayList;

public class ListAdapterLibrary extends ArrayAdapter<String> {

	Animation animshake;
	Utils utils;
	CoversListener coversListener;
	private static boolean editMode;
	int fillerCells;

	private Context mContext;
	int layoutResourceId;
	ArrayList<String> pathArray = new ArrayList<String>();

	public ListAdapterLibrary(Context mContext, int layoutResourceId,
			ArrayList<String> pathLibrary, CoversListener coversListener, Utils utils) {
		super(mContext, layoutResourceId, pathLibrary);
		this.layoutResourceId = layoutResourceId;
		this.mContext = mContext;
		this.pathArray = pathLibrary;
		this.coversListener = coversListener;
		this.utils = utils;
		animshake = AnimationUtils.loadAnimation(mContext, R.anim.shakeimage);

	}

	static class RecordHolder {
		ImageView coverImage, shadowImage, removeImage;
		RelativeLayout frameImage;
	}

	@Override
	public int getCount() {
		// On a tablet it pads to 12 cells, then up to a multiple of 3, so 13 entries give 15 and
		// 14 give 15. On a phone it pads to 6, then to an even count, so 7 gives 8. Unlike the
		// catalog adapter, an empty list still gives a full grid of blanks.
		fillerCells = 0;
		if(utils.isTablet() == true) {
			if (pathArray.size() < 12) {
				fillerCells = 12 - pathArray.size();
			} else if (pathArray.size() % 3 == 1) {
				fillerCells = 2;
			} else if (pathArray.size() % 3 == 2) {
				fillerCells = 1;
			}
		} else {
			if (pathArray.size() < 6) {
				fillerCells = 6 - pathArray.size();
			} else if (pathArray.size() % 2 == 1) {
				fillerCells = 1;
			}
		}
		return pathArray.size()+fillerCells;
	}

	@Override
	public String getItem(int pos) {
		return null;
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		final RecordHolder holder;

		if (row == null) {
			LayoutInflater inflater = ((Activity) mContext)
					.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new RecordHolder();

			holder.coverImage = row.findViewById(R.id.box_search);
			holder.removeImage = row.findViewById(R.id.vidview);
			holder.shadowImage = row.findViewById(R.id.caja_lib_cortina);
			holder.frameImage = row.findViewById(R.id.caja_lib_portada);
			final RelativeLayout layout_row_library = row.findViewById(R.id.caja_lib_caja_desc);
	        // When isBig is false, the description layout's height is set to 210dp converted to
	        // pixels. This happens only when the row is inflated, so recycled rows keep the
	        // height.
	        if(utils.isBig() == false) layout_row_library.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,210,mContext.getResources().getDisplayMetrics());

			row.setTag(holder);
		} else {
			holder = (RecordHolder) row.getTag();
		}
			
		if (position < pathArray.size()) {
			
			// Full PDF path: the external storage root, then a folder named by a string resource,
			// then the stored file name.
			String path = Environment.getExternalStorageDirectory()+ "/" + mContext.getResources().getString(R.string.auth_google_play_services_client_facebook_display_name) + "/" + pathArray.get(position);
			// Replaces every "pdf" in the name, not only the extension, so "pdfnews.pdf" becomes
			// "jpgnews.jpg".
			String magazine_name = pathArray.get(position).replace("pdf", "jpg");
			holder.coverImage.setImageBitmap(loadCover(magazine_name));
			holder.coverImage.setVisibility(View.VISIBLE);
			holder.shadowImage.setVisibility(View.VISIBLE);
			holder.frameImage.setVisibility(View.VISIBLE);

			// In edit mode the frame shakes and the remove marker shows; otherwise the animation
			// is cleared so a shake left on a recycled row does not carry over.
			if (editMode) {
				holder.removeImage.setVisibility(View.VISIBLE);
				holder.frameImage.startAnimation(animshake);
			} else {
				holder.removeImage.setVisibility(View.INVISIBLE);
				holder.frameImage.setAnimation(null);
			}

			holder.coverImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// editMode is read at tap time, not at bind time.
					if (editMode) {
						removeMagazine(path);
					} else {
						openMagazine(path);
					}
				}
			});
			
		} else {
			holder.removeImage.setVisibility(View.INVISIBLE);
			holder.coverImage.setVisibility(View.INVISIBLE);
			holder.shadowImage.setVisibility(View.INVISIBLE);
			holder.frameImage.setVisibility(View.INVISIBLE);
		}
		
		return row;
	}

	private void removeMagazine(String path) {

		File file = new File(path);

		// coversListener is notified only when the delete succeeds.
		if (file.delete()) {
			coversListener.callback("remove_pdf");
		}
	}

	public void setEditMode(boolean showButton) {
		editMode = showButton;
	}
	
	private Bitmap loadCover(String cover_name){
        // This replace is a second pass; after getView's conversion, no "pdf" is left in the name.
        String pathPortada = mContext.getFilesDir() + "/portadas/" + cover_name.replace("pdf", "jpg");
        File imgFile = new File(pathPortada);
        Bitmap bitmap = null;
        if(imgFile.exists()){
            bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        }
        return bitmap;
    }
	
	private void openMagazine(String pdfpath) {
		Uri uri = Uri.parse(pdfpath);

		Activity act = null;

		if(mContext instanceof Activity) {
			act = (Activity) mContext;
		}

		Intent intent = new Intent(act, MuPDFActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		mContext.startActivity(intent);
	}
}
