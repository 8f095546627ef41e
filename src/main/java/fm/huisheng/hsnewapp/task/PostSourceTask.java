/*
 * Publishes a poster in two requests on one background thread: first the text-free background
 * image goes to the source-upload endpoint, then PostWTask's post runs with the returned address
 * as source_url. Construction goes through the six-argument PostWTask constructor, so isauto stays
 * 1 and source_tag stays empty.
 */
package fm.huisheng.hsnewapp.task;

import android.app.Activity;
import android.net.Uri;

import com.loopj.android.http.RequestParams;

import fm.huisheng.hsnewapp.api.PostResult;
import fm.huisheng.hsnewapp.data.W;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务说明：先上传原图（不带文字的背景），再把它的地址和海报一起发布。
 */
public class PostSourceTask extends PostWTask {

	private Uri sourceImage;

	public PostSourceTask(Activity activity, W w, Uri image, int categoryId, int topicId, int hideGeo,
			Uri sourceImage) {
		super(activity, w, image, categoryId, topicId, hideGeo);
		this.sourceImage = sourceImage;
	}

	@Override
	protected PostResult doInBackground(Void... voids) {
		// Without the background the poster is still published, only without source_url.
		RequestParams params = params();
		// Uses a fresh base parameter set from params(), so the background upload does not share
		// fields with the poster post.
		try {
			params.put("file", new File(sourceImage.getPath()), "image/jpeg");
			JSONObject json = upload("https://api.example/api/whisper/uploadSource", params);
			// On success, sourceUrl takes data.url; on failure it keeps its initial empty string
			// from PostWTask.
			if (json != null && json.optBoolean("success")) {
				sourceUrl = json.getJSONObject("data").getString("url");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Must come after the upload, because the superclass reads sourceUrl when it builds the
		// post parameters.
		return super.doInBackground(voids);
	}
}
