/*
 * Models one post and builds it from either of two sources: a JSON object from the web service, or
 * a database row read through a Cursor plus the post-category table. The JSON constructor reads
 * the single-value fields with org.json and hands the raw text of the images, videos and
 * categories values to a Gson instance that has custom adapters for Date, Image.ImageStructure and
 * Video. Both constructors turn the stored date text into a Date with getDateFromRawValue.
 * getStr_date then turns that Date into a localized relative age through setDateString, which
 * needs the static context from BaseApplication.
 */
package com.zalverel.object;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.lasm.android.R;
import com.zalverel.application.BaseApplication;
import com.zalverel.sqlite.PostsCategoriesTable;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Post implements Serializable{
    @SerializedName("post_id")
    public int id;
    @SerializedName("title")
    public String title;
    @SerializedName("content")
    public String content;
    @SerializedName("author")
    public User author;
    @SerializedName("date")
    public Date date;
    /**
     * Being transient, this flag is left out of Java serialization and skipped by Gson's default
     * rules. Both constructors set it to false, and only setIs_favorite changes it.
     */
    public transient boolean is_favorite;
    @SerializedName("categories")
    public List<PostCategory> list_categories;
    @SerializedName("permalink")
    public String url;
    @SerializedName("comments-count")
    public int comments_count;

    @SerializedName("images")
    public List<Image> list_images;

    @SerializedName("videos")
    public List<Video> list_videos;

    @SerializedName("post_type")
    public String type;

    @SerializedName("featured_image")
    public Image featuredImage;

    @SerializedName("custom1")
    public String custom1;

    @SerializedName("excerpt")
    public String excerpt;

    @SerializedName("sticky")
    public boolean sticky;


    /**
     * Leaves every field at its Java default (0, false or null).
     */
    public Post(){
        System.out.println("");
    }

    public static class POST_FIELDS{
        public static String POST_ID = "post_id";
        public static String TITLE = "title";
        public static String CONTENT = "content";
        public static String AUTHOR = "author";
        public static String PERMALINK = "permalink";
        public static String DATE = "date";
        public static String IMAGES = "images";
        public static String VIDEOS = "videos";
        public static String CATEGORIES = "categories";
        public static String COMMENTS_COUNT = "comments-count";
        public static String POST_TYPE = "post_type";
        public static String CUSTOM1 = "custom1";
        public static String EXCERPT = "excerpt";
        public static String STICKY = "sticky";
    }

    /**
     * Constructor
     * @param json_data: the JSON returned by the web service for one Post
     */
    public Post(JSONObject json_data){

        // A new Gson is built on each call. Its adapters apply to every Date, Image.ImageStructure
        // (including subtypes) and Video met while decoding the image, video and category lists
        // below.
        Gson gson = new GsonBuilder()
                .registerTypeHierarchyAdapter(Date.class, new DateDeserializer())
                .registerTypeHierarchyAdapter(Image.ImageStructure.class, new ImageDeserializer())
                .registerTypeHierarchyAdapter(Video.class, new VideoDeserializer())
                .create();

        // getString and getJSONObject throw JSONException when a key is missing, which jumps to
        // the catch. Fields assigned before that point keep their values and the rest stay at
        // defaults. For example, a post without a permalink keeps title, content and author, but
        // has a null url, date and lists, and an id of 0.
        try {
            this.title = json_data.getString(POST_FIELDS.TITLE);

            this.content = json_data.getString(POST_FIELDS.CONTENT);
            // The nested author object is parsed by the User constructor.
            this.author = new User(json_data.getJSONObject(POST_FIELDS.AUTHOR));
            this.url = json_data.getString(POST_FIELDS.PERMALINK);

            this.is_favorite = false;
            try{
                // optInt never throws; a missing or non-numeric count gives 0.
                this.comments_count = json_data.optInt(POST_FIELDS.COMMENTS_COUNT);
            }
            catch(NumberFormatException ex){
                ex.printStackTrace();
                this.comments_count = 0;
            }

            try {
                this.id = json_data.optInt(POST_FIELDS.POST_ID);
            }
            catch(NumberFormatException ex){
                ex.printStackTrace();
                this.id = 0;
            }

            // optString yields an empty string when post_type is absent.
            this.type = json_data.optString(POST_FIELDS.POST_TYPE);

            // Date (yyyy-MM-dd kk:mm:ss)
            this.date = getDateFromRawValue(json_data.getString(POST_FIELDS.DATE));
            String json_images = json_data.getString(POST_FIELDS.IMAGES);
            // The anonymous TypeToken subclass keeps the ArrayList<Image> element type, which
            // erasure would otherwise drop, so Gson builds Image objects instead of maps.
            Type listType = new TypeToken<ArrayList<Image>>() {}.getType();
            this.list_images = gson.fromJson(json_images, listType);

            String json_videos = json_data.getString(POST_FIELDS.VIDEOS);
            Type videosType = new TypeToken<ArrayList<Video>>() {}.getType();
            this.list_videos = gson.fromJson(json_videos, videosType);

            // Categories
            String json_cats = json_data.getString(POST_FIELDS.CATEGORIES);
            Type catPostsType = new TypeToken<ArrayList<PostCategory>>(){}.getType();
            // Decoded the same way as images, so the list holds PostCategory objects.
            this.list_categories = gson.fromJson(json_cats, catPostsType);

            // Custom 1
            this.custom1 = json_data.optString(POST_FIELDS.CUSTOM1, "");

            // Excerpt
            this.excerpt = json_data.optString(POST_FIELDS.EXCERPT,"");

            // Sticky
            this.sticky = json_data.optBoolean(POST_FIELDS.STICKY);
        }
        catch (JSONException e) {
            // The error is logged to Crashlytics and logcat, and the constructor still returns a
            // partly filled Post that callers cannot tell apart from a complete one.
            Crashlytics.logException(e);

            e.printStackTrace();
            Log.e("PARSING_POST", "Error parsing data for post " + e.toString());
        }


    }

    /**
     * Constructor using the SQL cursor
     * @param c: one record read from the DB
     */
    public Post(Cursor c, Context context){
        // Columns are read by position, so this order must match the table schema: 1 id, 2 title,
        // 3 content, 4 encoded author, 5 url, 6 date text, 7 to 9 image url, width and height, 10
        // sticky, 14 comment count, 16 custom1, 17 excerpt. Column 0 is not read.
        this.id = c.getInt(1);
        this.title = c.getString(2);
        this.content = c.getString(3);
        this.url = c.getString(5);
        this.is_favorite = false;
        this.comments_count = c.getInt(14);
        this.custom1 = c.getString(16);
        this.excerpt = c.getString(17);
        // Sticky is stored as text; Boolean.parseBoolean returns true only for "true" in any
        // letter case, so "1" or null gives false.
        this.sticky = Boolean.parseBoolean(c.getString(10));

        // Left null when the stored text does not parse.
        this.date = getDateFromRawValue(c.getString(6));

        // Author
        this.author = User.decodeForSQLite(c.getString(4));

        String url_img = c.getString(7);
        int   url_width  = c.getInt(8);  // width
        int   url_height = c.getInt(9);  // height

        // At most one image is rebuilt from a row; when the stored url is empty, list_images stays
        // null, so readers must check for null.
        if(!"".equals(url_img)){
            this.list_images = new ArrayList<>();
            this.list_images.add(new Image(url_img, url_width, url_height));

        }

        // Category
        this.list_categories = new ArrayList<PostCategory>();

        // Category list retrieved from the DB and set here
        PostsCategoriesTable postsCategoriesTable = new PostsCategoriesTable(context);
        // The table is opened just for this lookup and closed right after. id is already set from
        // column 1, and the query is keyed on it.
        postsCategoriesTable.open();

        // Get the list of categories for the current post
        this.list_categories = postsCategoriesTable.getForPostId(this.id);
        postsCategoriesTable.close();
    }

    /**
     * Parses the yyyy-MM-dd kk:mm:ss format, where kk is the 1 to 24 hour field. The fixed
     * Locale.US keeps digits and parsing independent of the device language, and a local formatter
     * avoids sharing a SimpleDateFormat across threads. A ParseException is logged and null is
     * returned, so "2024-03-05" with no time gives null. A null argument makes parse throw
     * NullPointerException, which propagates.
     */
    public static Date getDateFromRawValue(String str) throws NullPointerException {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.US);
        Date date = null;
        try {
            date = df.parse(str);
        } catch (ParseException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Returns a relative age measured against the current clock, or an empty string for a null
     * date. Checks run from the largest unit to the smallest, and count strings get their _X_
     * placeholder replaced by the number. For example, 90 minutes ago gives minuteRemines 90 and
     * hourRemines 1, skips every unit above hours and returns one_hour_ago.
     */
    public static String setDateString(Date date){

        String res = "";
        if(date != null){
            Date today = new Date();
            Calendar startCalendar = new GregorianCalendar();
            startCalendar.setTime(date);
            Calendar endCalendar = new GregorianCalendar();
            endCalendar.setTime(today);

            // Years and months count whole calendar months, while minutes, hours, days and weeks
            // use elapsed milliseconds. Example: 2023-12-31 to 2024-01-01 gives yearRemain 0 and
            // mnRemain 0.
            long yearRemain = endCalendar.get(Calendar.YEAR) - startCalendar.get(Calendar.YEAR);

            long mnRemain = yearRemain * 12 + endCalendar.get(Calendar.MONTH) - startCalendar.get(Calendar.MONTH);
            // A month counts only once its day of the month is reached. From 2023-06-20 to
            // 2024-06-10 the count starts at 12 and drops to 11. yearRemain is then recomputed
            // from months as 0, so the result reads 11 months.
            if (endCalendar.get(Calendar.DAY_OF_MONTH) < startCalendar.get(Calendar.DAY_OF_MONTH))
                mnRemain--;
            yearRemain = mnRemain / 12;

            long diff = today.getTime() - date.getTime();
            long minuteRemines = diff / android.text.format.DateUtils.MINUTE_IN_MILLIS;
            long hourRemines = diff / android.text.format.DateUtils.HOUR_IN_MILLIS;
            long dayRemines = diff / android.text.format.DateUtils.DAY_IN_MILLIS;
            long weekRemines = dayRemines / 7;



            // A future date is shown as a plain dd/MM/yy date. Integer division truncates toward
            // zero, so a date less than a minute ahead gives 0 and falls through to
            // one_minute_ago.
            if (minuteRemines < 0) {
                String format = "dd/MM/yy";
                final SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
                res = sdf.format(date);
            } else if (yearRemain > 1) {
                res = BaseApplication.getContext().getString(R.string.years_ago).replace("_X_",
                        yearRemain + "");
            } else if (yearRemain == 1 && mnRemain >= 12) {
                res = BaseApplication.getContext().getString(R.string.one_year_ago);
            } else if (mnRemain > 1) {
                res = BaseApplication.getContext().getString(R.string.months_ago).replace("_X_",
                        mnRemain + "");
            } else if (mnRemain == 1 && weekRemines != 1 && dayRemines > 30) {
                res = BaseApplication.getContext().getString(R.string.one_month_ago);
            } else if (weekRemines > 1) {
                res = BaseApplication.getContext().getString(R.string.weeks_ago).replace("_X_",
                        weekRemines + "");
            } else if (weekRemines == 1 && dayRemines >= 7) {
                res = BaseApplication.getContext().getString(R.string.one_week_ago);
            } else if (dayRemines > 1) {
                res = BaseApplication.getContext().getString(R.string.days_ago).replace("_X_",
                        dayRemines + "");
            } else if (dayRemines == 1 && hourRemines >= 24) {
                res = BaseApplication.getContext().getString(R.string.one_day_ago);
            } else if (hourRemines > 1) {
                res = BaseApplication.getContext().getString(R.string.hours_ago).replace("_X_",
                        hourRemines + "");
            } else if (hourRemines == 1 && minuteRemines >= 60) {
                res = BaseApplication.getContext().getString(R.string.one_hour_ago);
            } else if (minuteRemines > 1) {
                res = BaseApplication.getContext().getString(R.string.minutes_ago).replace("_X_",
                        minuteRemines + "");
            } else {
                res = BaseApplication.getContext().getString(R.string.one_minute_ago);
            }
        }

        return res;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Recomputed from the current time on every call, so the same post reads differently as time
     * passes.
     */
    public String getStr_date() {
        return setDateString(date);
    }

    public boolean isIs_favorite() {
        return is_favorite;
    }

    public void setIs_favorite(boolean is_favorite) {
        this.is_favorite = is_favorite;
    }

    public String getURL(){ return url;}

    public void setURL(String uRL) {
        this.url = uRL;
    }

    public int getComments_count(){ return this.comments_count;}

    public void setComments_count(int cc){this.comments_count = cc;}

    public List<PostCategory> getList_categories(){return this.list_categories;}

    public void setList_categories(List<PostCategory> list_cats){this.list_categories= list_cats;}

    public String getCustom1(){
        return this.custom1;
    }

    public void setCustom1(String custom){this.custom1 = custom;}

    public String getExcerpt(){
        return this.excerpt;
    }

    public void setExcerpt(String excerpt){this.excerpt= excerpt;}

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean getSticky(){ return this.sticky; }

    public List<Image> getList_images() {
        return list_images;
    }

    public void setList_images(List<Image> list_images) {
        this.list_images = list_images;
    }

    /**
     * Lists only some fields; images, videos, type, custom1, excerpt and sticky are not included.
     */
    @Override
    public String toString() {
        return "Post [id=" + id + ", title=" + title + ", content=" + content
                + ", author=" + author + ", date=" + date + ", list_comments="
                + list_categories + ", is_favorite=" + is_favorite + ", url=" + url
                + ", comments_count=" + comments_count + "]";
    }
}
