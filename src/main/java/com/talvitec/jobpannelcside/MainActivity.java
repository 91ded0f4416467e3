/*
 * Shows a paged job list with pull-to-refresh and load-more, plus a left slide-out menu with the
 * signed-in user's resume summary and avatar. On start it fills the list from a JSON file on
 * external storage, then asks the server for page 0 and rewrites that file with each refreshed
 * response. The cache loader, the network callbacks, the adapter, the click handler and the
 * job-detail result all share mJobList, and each change to it is followed by notifyDataSetChanged.
 * On every resume it reloads the resume and notification badges when logged in. The avatar can be
 * replaced through a pick-or-capture, crop and upload chain driven by onActivityResult request
 * codes.
 */
package com.talvitec.jobpannelcside;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.costum.android.widget.PullAndLoadListView;
import com.costum.android.widget.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.talvitec.jobpannelcside.model.Job;
import com.talvitec.jobpannelcside.model.Resume;
import com.talvitec.jobpannelcside.model.User;
import com.talvitec.jobpannelcside.model.UserHighlight;
import com.talvitec.jobpannelcside.model.WorkExperience;
import com.talvitec.jobpannelcside.util.CircleTransform;
import com.talvitec.jobpannelcside.util.Util;
import com.talvitec.jobpannelcside.viewholder.JobItemViewholder;
import com.squareup.picasso.Picasso;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity{

    /**
     * Single backing store for the list: filled from the cache file and server pages, read by the
     * adapter and the click handler, and pruned after a job-detail result.
     */
    private List<Job> mJobList=new ArrayList<Job>();
    ItemAdapter mAdapter;
    PullAndLoadListView listView;
    protected SlidingMenu slidingMenu;
    ImageView user_avatar;

    /**
     * Number of chars read per call when loading the cache file; the chunks are concatenated, so
     * it only changes how many reads are made.
     */
    static final int READ_BLOCK_SIZE = 100;
    /**
     * Both paths are set in onCreate before ReadLocalFile runs; filePath sits inside folderPath.
     */
    private String filePath;
    private String folderPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The hamburger handler set up below toggles the menu created here.
        setupSideBar();

        setupNavigationBar("极聘", false);
        ImageView leftButton = getNavigationBarLeftButton();
        leftButton.setImageResource(R.mipmap.navbar_hamburger_button);
        leftButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Logged-out users are sent to login; logged-in users only open the menu once
                // onResume has loaded Util.resume, so an earlier tap does nothing.
                if (Util.userLogged(MainActivity.this)){
                    if (Util.resume != null){
                        slidingMenu.toggle();
                    }
                }else{
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    intent.putExtra("request_login", true);
                    startActivity(intent);
                }
            }
        });
        TextView rightButton = getNavigationBarRightButton();
        rightButton.setBackgroundResource(R.mipmap.navbar_notification_button);
        rightButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (!Util.userLogged(MainActivity.this)) {
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    intent.putExtra("request_login", true);
                    startActivity(intent);

                } else {
                    Intent intent = new Intent(MainActivity.this, NotificationActivity.class);
                    startActivity(intent);
                }
            }
        });


        listView = (PullAndLoadListView) findViewById(R.id.list);
        // The adapter must exist before ReadLocalFile runs, because that method calls
        // notifyDataSetChanged on it.
        mAdapter = new ItemAdapter(this);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads mJobList by position instead of going through the adapter, whose getItem
                // returns null.
                Job job = mJobList.get(position);
                Intent intent = new Intent(MainActivity.this, JobDetailActivity.class);
                intent.putExtra("show_action", true);
                intent.putExtra("job", job);
                // JOB_DETAIL lets onActivityResult drop the job whose id the detail screen sends
                // back.
                startActivityForResult(intent, JOB_DETAIL);
            }
        });
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // true resets to page 0 and replaces the list; false appends the next page.
                requestData(true);
            }
        });
        listView.setOnLoadMoreListener(new PullAndLoadListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                requestData(false);
            }
        });

        UmengUpdateAgent.update(this);

        folderPath = Environment.getExternalStorageDirectory() + "/TalviTec";
        filePath = folderPath + "/localfile.json";
        // Cached jobs are shown first; the refresh that follows clears and replaces them once the
        // server answers.
        ReadLocalFile();
        requestData(true);
    }

    protected void setupSideBar(){
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.LEFT);
        // Sliding stays off until the resume request in onResume succeeds, so the menu cannot be
        // dragged open before its data is filled in.
        slidingMenu.setSlidingEnabled(false);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        slidingMenu.setBehindOffset(100);
        slidingMenu.setMenu(R.layout.sidebar);

        // Looked up after setMenu, which puts the sidebar layout in place; these ids are searched
        // from the activity.
        View resumeButton = findViewById(R.id.resume_button);
        resumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ResumeActivity.class);
                startActivity(intent);
            }
        });
        View favButton = findViewById(R.id.fav_button);
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, WishlistActivity.class);
                startActivity(intent);
            }
        });
        View settingButton = findViewById(R.id.setting_button);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Fetches one page of jobs and, depending on refresh, either replaces or extends mJobList,
     * then ends the matching pull or load indicator.
     */
    protected void requestData(final boolean refresh){
        // Pages hold five jobs, so this rounds the count up: 10 loaded jobs give page 2, 12 give
        // page 3. A refresh overrides it with page 0.
        int page = (mJobList.size() + 5 - 1) / 5;
        if (refresh) {
            page = 0;
        }
        try {
            request(Request.Method.GET, "/user/jobs/" + page, null, new NetworkListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if (refresh) {
                        // Cleared only inside the success callback, so a failed refresh keeps the
                        // old list on screen.
                        mJobList.clear();
                    }
                    JSONObject content = jsonObject.optJSONObject("content");
                    JSONObject jobs = content.optJSONObject("jobs");
                    JSONArray jsonArray = jobs.optJSONArray("data");
                    int i;
                    for (i = 0; i < jsonArray.length(); ++i) {
                        JSONObject itemObject = jsonArray.optJSONObject(i);
                        // Entries that are not JSON objects are skipped, so the list can gain
                        // fewer items than the array length.
                        if (itemObject == null) {
                            continue;
                        }
                        Job job = new Job(itemObject);
                        mJobList.add(job);
                    }
                    mAdapter.notifyDataSetChanged();
                    if(refresh) {
                        listView.onRefreshComplete();
                        // Only refreshed responses are cached, so the file holds the most recently
                        // written page-0 response, including its fav section.
                        WriteLocalFile(jsonObject);
                    } else {
                        listView.onLoadMoreComplete();
                    }
                    // Rebuilt from every response, refresh or load-more; a response without a fav
                    // key leaves it empty.
                    Util.favList.clear();
                    if (jsonObject.optJSONObject("content").has("fav")){
                        JSONArray favList1 = jsonObject.optJSONObject("content").optJSONObject("fav").optJSONArray("data");
                        Log.d("TalviTec", favList1.toString());
                        for (i = 0; i < favList1.length(); ++i) {
                            String favID = favList1.optString(i);
                            Util.favList.add(favID);
                        }
                    }
                }

                @Override
                public void onFailure(int status, String errorMessage) {
                    Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                    // Ends whichever indicator this call started so the list does not stay in a
                    // loading state.
                    if (refresh) {
                        listView.onRefreshComplete();
                    } else {
                        listView.onLoadMoreComplete();
                    }
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the cache file with the whole response text; any error is printed and otherwise
     * ignored.
     */
    public void WriteLocalFile(JSONObject jsonObject){
        try{
            FileOutputStream fileout=new FileOutputStream(new File(filePath));
            OutputStreamWriter outputWriter=new OutputStreamWriter(fileout);
            outputWriter.write(jsonObject.toString());
            outputWriter.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void ReadLocalFile(){
        try{
            File folder = new File(folderPath);
            boolean success = true;
            // Creates the folder on first run; if mkdir fails, nothing is read and the list keeps
            // its state.
            if (!folder.exists()) {
                success = folder.mkdir();
            }
            if(success) {
                // A missing file throws here and lands in the catch, leaving the list unchanged on
                // first launch.
                FileInputStream fileIn = new FileInputStream(new File(filePath));
                InputStreamReader InputRead = new InputStreamReader(fileIn);

                char[] inputBuffer = new char[READ_BLOCK_SIZE];
                String s = "";
                int charRead;

                while ((charRead = InputRead.read(inputBuffer)) > 0) {
                    // char to string conversion
                    String readstring = String.copyValueOf(inputBuffer, 0, charRead);
                    s += readstring;
                }
                InputRead.close();
                // Cleared only after the whole file was read, then parsed with the same
                // content.jobs.data shape as the server reply.
                mJobList.clear();
                JSONObject jsonObject = new JSONObject(s);
                JSONObject content = jsonObject.optJSONObject("content");
                JSONObject jobs = content.optJSONObject("jobs");
                JSONArray jsonArray = jobs.optJSONArray("data");
                for(int i=0;i<jsonArray.length();++i){
                    JSONObject itemObject=jsonArray.optJSONObject(i);
                    if(itemObject==null){
                        continue;
                    }
                    Job job=new Job(itemObject);
                    mJobList.add(job);
                }
                mAdapter.notifyDataSetChanged();
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onResume(){
        super.onResume();
        // Both requests need a session, so nothing is fetched when logged out; running on every
        // resume refreshes the sidebar and badge after returning from other screens.
        if (Util.userLogged(this)){
            request(Request.Method.GET, "/user/resume", null, new NetworkListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if (jsonObject != null) {
                        // The sidebar is filled and made slidable only when the response is
                        // non-null.
                        Util.resume = new Resume(jsonObject.optJSONObject("content"));
                        setupResumeData();
                        slidingMenu.setSlidingEnabled(true);
                    }
                }

                @Override
                public void onFailure(int status, String errorMessage) {
                    Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                }
            });
            request(Request.Method.GET, "/user/notification/badges", null, new NetworkListener(){
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        // getJSONObject and getInt throw if a key is missing, which skips the
                        // whole badge update via the catch.
                        JSONObject content = jsonObject.getJSONObject("content");
                        Util.notification_apply = content.getInt("status_apply");
                        Util.notification_interview = content.getInt("status_interview");
                        Util.notification_result = content.getInt("status_result");
                        Util.notification_other = content.getInt("status_other");
                        TextView badge = getNavigationBarRightBadge();
                        if (badge != null) {
                            // Only the apply count drives the badge: 0 hides it, and values above
                            // 99 are shown as 99, e.g. 150 displays 99.
                            if (Util.notification_apply == 0) {
                                badge.setVisibility(View.INVISIBLE);
                            } else {
                                badge.setVisibility(View.VISIBLE);
                                if (Util.notification_apply > 99) {
                                    badge.setText("99");
                                } else {
                                    badge.setText(Util.notification_apply + "");
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int status, String errorMessage) {
                    Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Fills the sidebar from Util.resume; it must run after the resume request succeeds because it
     * dereferences that field and its user.
     */
    protected void setupResumeData(){
        User user = Util.resume.getUser();

        // Stored in a field because uploadAvatar later loads the new image into it; that path is
        // only reachable through this view's click listener.
        user_avatar = (ImageView) findViewById(R.id.user_avatar);
        // With no icon URL the view keeps whatever image the layout gives it.
        if (user.getIcon() != null && user.getIcon().length() > 0){
            Log.d("TalviTec", user.getIcon());
            Picasso.with(this).load(user.getIcon())
                    .placeholder(R.mipmap.default_avatar).transform(new CircleTransform()).into(user_avatar);
        }
        user_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CharSequence[] item = {"相册","拍照"};
                AlertDialog imageDialog = new AlertDialog.Builder(MainActivity.this).setTitle("请选择").setItems(item, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Option 0 opens the gallery, option 1 the camera; each result comes back
                        // to onActivityResult under its own request code.
                        if(item == 0) {
                            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            i.setType("image/*");
                            // The gallery returns the picked image's address, which the crop
                            // step below reads from.
                            i.putExtra("output", getTempUri());
                            i.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                            //Call Gallery
                            i.putExtra("aspectX", 256);
                            i.putExtra("aspectY", 256);
                            i.putExtra("outputX", 256);
                            i.putExtra("outputY", 256);
                            i.putExtra("scale", true);
                            startActivityForResult(i, PICK_FROM_FILE);
                        }else if(item == 1){
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera writes its photo to the temp file, which the
                            // PICK_FROM_CAMERA branch then hands to the cropper.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
                            startActivityForResult(intent, PICK_FROM_CAMERA);
                        }
                    }
                }).create();
                imageDialog.show();
            }
        });
        TextView user_name = (TextView) findViewById(R.id.user_name);
        user_name.setText(user.getName() + " (" + user.getJobStatus() + ") ");
        TextView user_age = (TextView) findViewById(R.id.user_age);
        user_age.setText(user.getAge() + "");
        TextView user_gender = (TextView) findViewById(R.id.user_gender);
        user_gender.setText(user.getGender());
        TextView user_education = (TextView) findViewById(R.id.user_education);
        user_education.setText(user.getEducation());
        // Only the first work experience is shown; with none, the company and title views are left
        // untouched.
        if (Util.resume.getWorkExperienceList().size() > 0){
            WorkExperience workExperience = Util.resume.getWorkExperienceList().get(0);
            TextView company_name = (TextView) findViewById(R.id.company_name);
            company_name.setText(workExperience.getCompanyName());
            TextView job_title = (TextView) findViewById(R.id.job_title);
            job_title.setText(workExperience.getJobName());
        }

        UserHighlight userHighlight = Util.resume.getUserHighlight();
        List<String> highlightStrings = userHighlight.getHightlights();
        TextView[] hotTags = {(TextView) findViewById(R.id.hot_tag0),
                (TextView) findViewById(R.id.hot_tag1),
                (TextView) findViewById(R.id.hot_tag2)};
        // Shows up to three highlights and hides unused slots, e.g. two highlights show tag0 and
        // tag1 and hide tag2.
        for (int i = 0; i < 3; ++i){
            if (i < highlightStrings.size()){
                hotTags[i].setText(highlightStrings.get(i));
                hotTags[i].setVisibility(View.VISIBLE);
            }else{
                hotTags[i].setVisibility(View.GONE);
            }
        }
    }


    /**
     * Reads mJobList from the outer activity directly, so any change to that list needs
     * notifyDataSetChanged to reach the view.
     */
    protected class ItemAdapter extends BaseAdapter{

        private Context mContext;

        public ItemAdapter(Context context){
            mContext = context;
        }

        @Override
        public int getCount() {
            return mJobList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null here and id 0 below for every row; callers index mJobList themselves.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused and only rebound with the job at this position.
            if (convertView == null){
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_main, parent, false);
            }
            Job job = mJobList.get(position);
            JobItemViewholder.setupWithData(mContext, convertView, job);
            return convertView;
        }
    }

    /**
     * Request codes for onActivityResult; they must stay distinct because that one method
     * dispatches on them.
     */
    private final int PICK_FROM_CAMERA = 0;
    private final int PICK_FROM_FILE = 1;
    private final int PIC_CROP = 2;
    private final int JOB_DETAIL = 333;
    /**
     * Name of the shared temp image at the external storage root, used by both the camera and the
     * crop steps.
     */
    private static final String TEMP_PHOTO_FILE = "temporary_holder.jpg";

    private Uri getTempUri() {
        return Uri.fromFile(getTempFile());
    }

    /**
     * Returns null when external storage is not mounted; createNewFile failures are ignored, and
     * an existing file is simply reused.
     */
    private File getTempFile(){
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            File file = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE);
            try {
                file.createNewFile();
            } catch (IOException e) {}
            return file;
        } else {
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) {

            if (requestCode == PICK_FROM_FILE) {
                // The gallery pick crops the chosen image, the camera path the temp file. The 1:1
                // ratio and 256x256 output come from these extras.
                Intent cropIntent = new Intent("com.android.camera.action.CROP");
                cropIntent.setDataAndType(data.getData(), "image/*");

                cropIntent.putExtra("crop", "true");
                cropIntent.putExtra("aspectX", 256);
                cropIntent.putExtra("aspectY", 256);
                cropIntent.putExtra("outputX", 256);
                cropIntent.putExtra("outputY", 256);

                cropIntent.putExtra("scale", true);
                // return-data asks the cropper to put the bitmap in the result extras, which the
                // PIC_CROP branch reads under the data key.
                cropIntent.putExtra("return-data", true);
                startActivityForResult(cropIntent, PIC_CROP);
            } else if (requestCode == PICK_FROM_CAMERA) {
                Intent cropIntent = new Intent("com.android.camera.action.CROP");
                cropIntent.setDataAndType(getTempUri(), "image/*");

                cropIntent.putExtra("crop", "true");
                cropIntent.putExtra("aspectX", 256);
                cropIntent.putExtra("aspectY", 256);
                cropIntent.putExtra("outputX", 256);
                cropIntent.putExtra("outputY", 256);

                cropIntent.putExtra("scale", true);
                cropIntent.putExtra("return-data", true);
                startActivityForResult(cropIntent, PIC_CROP);
            } else if (requestCode == PIC_CROP) {
                if (data != null) {
                    // The cropped bitmap goes straight to uploadAvatar; a null data intent skips
                    // the upload.
                    Bitmap thePic = data.getExtras().getParcelable("data");
                    uploadAvatar(thePic);
                }
            } else if (requestCode == JOB_DETAIL) {
                // Removes the first job whose id matches; if none matches, the list is unchanged
                // but still redrawn.
                String jobID = data.getStringExtra("jobID");
                for (int i = 0; i < mJobList.size(); ++i){
                    Job job = mJobList.get(i);
                    if (job.getId().equals(jobID)){
                        mJobList.remove(i);
                        break;
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Uploads the bitmap, then on success updates the cached user icon, shows the new image, and
     * saves the URL to the profile with a PUT.
     */
    private void uploadAvatar(final Bitmap pic){
        uploadQiNiu(pic, new QiNiuUploadSuccessListener() {
            @Override
            public void onQiNiuUploadSuccess(final String url) {
                Util.resume.getUser().setIcon(url);
                Picasso.with(MainActivity.this).load(url)
                        .placeholder(R.mipmap.default_avatar).transform(new CircleTransform()).into(user_avatar);
                JSONObject params = new JSONObject();
                try {
                    params.put("logoUrl", url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The reply is not used on success; a failure only shows a toast, and the local
                // icon has already been changed by then.
                request(Request.Method.PUT, "/user/profile", params, new NetworkListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {

                    }
                    @Override
                    public void onFailure(int status, String errorMessage) {
                        Util.displayToast(MainActivity.this, errorMessage);
                    }
                });
            }
        });
    }

}
