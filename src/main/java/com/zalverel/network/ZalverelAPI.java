/*
 * Wraps the site's HTTP endpoints for the app. The constructor builds one OkHttp client and one
 * Gson instance. Each Retrofit-based method first rebuilds the shared retrofit field through
 * initializeRetrofit with that endpoint's base address, then creates its call. Post list queries
 * start from getDefaultParamsHashMap, add their own keys, and go through getPostsResult, which
 * deserializes into PostsResponseObject and reports success apart from the list. Raw requests go
 * through httpRequestRetrofit, whose string result feeds the org.json parsing for categories,
 * pages, urls, permalinks and versions. Failures are logged to Crashlytics and returned as null or
 * unchanged results instead of being thrown.
 */
package com.zalverel.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lasm.android.R;
import com.zalverel.application.BaseApplication;
import com.zalverel.config.Config;
import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Comment;
import com.zalverel.object.DateDeserializer;
import com.zalverel.object.Image;
import com.zalverel.object.ImageDeserializer;
import com.zalverel.object.Page;
import com.zalverel.object.Post;
import com.zalverel.object.PostsResponseObject;
import com.zalverel.object.Video;
import com.zalverel.object.VideoDeserializer;
import com.zalverel.sqlite.PostsTable;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.LoggingInterceptor;
import com.zalverel.utils.SettingsUtils;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ZalverelAPI {

    /**
     * Key names read from response JSON; only POSTS, CATEGORIES, PAGES and URLS are used in this
     * class.
     */
    public static class JSON_FIELDS {
        public static String POSTS = "posts";
        public static String CATEGORIES = "categories";
        public static String PAGES = "pages";
        public static String APP_MENU = "app_menu";
        public static String CHILDREN = "children";
        public static String URLS = "urls";
    }

    /**
     * Request parameter names shared by the query builders below.
     */
    public static class HTTP_PARAMS {
        public static String PLATFORM = "platform";
        public static String CATEGORY = "category";
        public static String CATEGORY_ID = "category_id";
        public static String SEARCH = "search";
        public static String OFFSET = "offset";
        public static String POST_ID = "post_id";
        public static String COMMENT_POST_ID = "comment_post_ID";
        public static String AUTHOR = "author";
        public static String EMAIL = "email";
        public static String COMMENT = "comment";
    }

    X509TrustManager x509TrustManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    };
    /**
     * One client is built in the constructor and reused by every Retrofit instance, so the
     * timeouts, cookie jar and logging interceptor apply to all Retrofit requests.
     */
    private OkHttpClient httpClient;
    /**
     * This Gson is used both by the Retrofit converter and to parse error bodies in
     * getPostsResult, so the custom adapters behave the same on both paths.
     */
    private Gson postsGsonDeserializer;
    /**
     * Replaced on every request by initializeRetrofit, so it always points at the base address of
     * the most recent call.
     */
    private Retrofit retrofit;

    public ZalverelAPI() {
        // Bridges OkHttp cookies to the process-wide java.net CookieHandler, so cookies set
        // through that handler are sent on these requests.
        JavaNetCookieJar cookieJar = new JavaNetCookieJar(CookieHandler.getDefault());
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.MINUTES)
                .writeTimeout(2, TimeUnit.MINUTES)
                .readTimeout(2, TimeUnit.MINUTES)
                .cookieJar(cookieJar)
                .addInterceptor(new LoggingInterceptor())
                .build();

        // Integer and Double are registered with registerTypeAdapter, so they apply only to the
        // boxed types named, not to primitive int or double fields; the other three adapters cover
        // subclasses as well.
        GsonBuilder gsonBuilder = new GsonBuilder();
        postsGsonDeserializer = gsonBuilder
                .registerTypeHierarchyAdapter(Date.class, new DateDeserializer())
                .registerTypeHierarchyAdapter(Image.ImageStructure.class, new ImageDeserializer())
                .registerTypeHierarchyAdapter(Video.class, new VideoDeserializer())
                .registerTypeAdapter(Integer.class, new IntegerTypeAdapter())
                .registerTypeAdapter(Double.class, new DoubleTypeAdapter())
                .create();

    }

    /**
     * Opens a plain URLConnection and returns the Content-Type header, or null if the address is
     * malformed or the connection fails.
     */
    public String getContentType(String strURL) {
		String response = null;
		try {

            // Relative addresses take the protocol of the site root
            if (!strURL.contains("http")) {
                strURL = new URL(SettingsUtils.getRootUrl()).getProtocol() + "://" + strURL;
            }

            URL url = new URL(strURL);
            URLConnection connection = url.openConnection();
            response = connection.getContentType();
            // Only HTTP connections have a disconnect to release; other URLConnection kinds are
            // left as they are.
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();

		} catch (Exception e) {
            Crashlytics.logException(e);
			e.printStackTrace();
			Log.e("HTTP", "Error in http connection " + e.toString());
		}
		return response;

	}

	/**
	 * Sends a raw request and returns the body as a string, or null on any exception, including a
	 * missing body. Example: "host/posts?zalverel=true" gives the base "host/posts/" and query map
	 * {zalverel=true}, with the caller's params passed separately to getRawResponseString.
	 */
	public String httpRequestRetrofit(String strURL, Map<String, String> params){
		Map<String, String> queryParams = new HashMap<>();
		if (strURL.contains("?")){
			// The query is taken after the last '?' while the path is cut at the first '?', so an
			// address with two '?' loses the text between them.
			String query = strURL.substring(strURL.lastIndexOf("?") +1, strURL.length());
			queryParams = getQueryMap(query);
			strURL = strURL.substring(0, strURL.indexOf("?"));
		}
		String result = null;
		try {
			// Retrofit requires a base address ending in '/', hence the appended slash.
			initializeRetrofit(strURL+"/");
            // Both maps are made non-null before they are handed to the Retrofit call.
            if (params == null){
                params = new HashMap<>();
            }
			if (queryParams == null) {
				queryParams = new HashMap<>();
			}

			Call<ResponseBody> posts = retrofit.create(WordpressPostReqAdapter.class).getRawResponseString(params, queryParams);
			Response<ResponseBody> response = posts.execute();
            result = response.body().string();
        } catch (Exception e) {
            Crashlytics.logException(e);
		    e.printStackTrace();
		}

		return result;
	}

	/**
	 * Splits "a=1&b=2" into {a=1, b=2} without URL-decoding. Each pair must contain '=', or
	 * reading index 1 throws. A repeated name keeps its last value, and text after a second '=' in
	 * a pair is dropped.
	 */
	public static Map<String, String> getQueryMap(String query)  {
		String[] params = query.split("&");
		Map<String, String> map = new HashMap<String, String>();
		for (String param : params)   {
			String name = param.split("=")[0];
			String value = param.split("=")[1];
			map.put(name, value);
		}
		return map;
	}

	/**
	 * Fetches the posts for a permalink, parses them with org.json and stores each one in
	 * PostsTable. It returns null if the body is missing or not the expected JSON.
	 */
	public permalinkResponse getPostFromUrlRetrofit(String url) {
		permalinkResponse ret = new permalinkResponse();
		List<Post> list_posts = new ArrayList<Post>();

		String result = getPostsForPermalinkRetrofit(url);

		if (Config.LOG_API_RESPONSES && result != null) {
			Log.i("RESPONSE: ", result);
		}

		try {

			if (result == null)
				throw new JSONException("null result from server");
			// Getting the back end json object
			JSONObject json_data = new JSONObject(result);

			JSONArray jArray_posts = json_data
					.getJSONArray(JSON_FIELDS.POSTS);

			Log.i("PARSING", "Start to parse data for "+ (jArray_posts.length()+1) +" posts");
			for (int i = 0; i < jArray_posts.length(); i++) {
				Post post = new Post(
						jArray_posts.getJSONObject(i));
				list_posts.add(post);
				Log.i("PARSING", "Post parsed #" + (i + 1));
				// Overwritten on each iteration, so ID and type end up as those of the last post
				// in the array.
				ret.ID = post.id;
				ret.type = post.type;
			}
			ret.result = json_data;
			ret.posts = list_posts;
			// The table is opened only when there is something to insert and is closed after the
			// loop, so every insert runs on an open table.
			if (ret.posts.size()>0) {
				PostsTable postsTable = new PostsTable(
						BaseApplication.getContext());
				postsTable.open();
				for (int i=0;i<ret.posts.size();i++) {
					Post currentPost = ret.posts.get(i);
					postsTable.insertPostWithCheck(currentPost, null);
				}
				postsTable.close();
			}

		} catch (JSONException e) {
            Crashlytics.logException(e);
				Log.e("PARSING", "Error parsing data " + e.toString());
				ret = null;
		}

		return ret;
	}


	/**
	 * Returns the general post list. Offset is sent only when given, and the category filter from
	 * resources is sent only when one is set.
	 */
	public List<Post> getAllPosts(Context context, Integer offset) {

		// Building parameters
		Map<String, String> parametersMap = getDefaultParamsHashMap();

		if (CommonFunctions.isCategoryFilterSet(context)){
			String strCategoriesFilter = context.getResources().getString(R.string.category_filter);
			parametersMap.put("categories", strCategoriesFilter);
		}
        if(offset != null) {
            parametersMap.put(HTTP_PARAMS.OFFSET, offset.toString());
        }

        // getPosts may be null both on failure and on a numeric parse error, so callers must
        // handle a null list.
        GetPostsResult postsResult = getPostsResult(parametersMap);
        return postsResult.getPosts();
    }

    /**
     * Requests a single category's content and fills the caller's categoryPage from it. The first
     * element of the "posts" array must itself be an object holding "categories" and "pages"
     * arrays. On any parse error the object is returned as it stands, possibly partly filled.
     */
    public CategoryPage getCategory(Context context, int categoryId, CategoryPage categoryPage) {
        String strURL = SettingsUtils.getPostsUrl() + "?zalverel=true";

        Map<String, String> params = new HashMap<>();
        params.put(HTTP_PARAMS.CATEGORY_ID, "" + categoryId);
        params.put(HTTP_PARAMS.PLATFORM, "android");
        // Unlike the default list parameters, this request asks for allow_lazy false.
        params.put("allow_lazy", "false");

        String result = httpRequestRetrofit(strURL, params);

        try {
            if (result == null)
                throw new JSONException("null result from server");
            JSONObject jsonObject = new JSONObject(result);
            parseCategoryPage(context, jsonObject.getJSONArray(JSON_FIELDS.POSTS).get(0).toString(), categoryPage);
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Log.e("PARSING", "Error parsing data ", e);
        }

        return categoryPage;
    }

    /**
     * Same parsing as the id-based overload, but on JSON text the caller already holds, so no
     * request is made.
     */
    public CategoryPage getCategory(Context context, String content, CategoryPage categoryPage) {
        try {
            JSONObject jsonObject = new JSONObject(content);
            parseCategoryPage(context, jsonObject.getJSONArray(JSON_FIELDS.POSTS).get(0).toString(), categoryPage);
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Log.e("PARSING", "Error parsing data ", e);
        }

        return categoryPage;
    }


    /**
     * A null response makes parseCategoryPage do nothing, so the list object comes back unchanged.
     */
    public CategoryPage getAllCategoriesPages(Context context, CategoryPage list_cat_pages) {

        Log.i("log_tag", "Retrieving categories and pages from Wordpress");

        String strURL = SettingsUtils.getCategoriesUrl();
        String result = httpRequestRetrofit(strURL, null);
        parseCategoryPage(context, result, list_cat_pages);

        return list_cat_pages;
    }

    /**
     * Appends categories that pass the category filter, titled pages and optional urls to the
     * given CategoryPage. "categories" and "pages" are required: if either is missing, parsing
     * stops with what was already added. "urls" is optional. One bad entry is logged and skipped
     * without stopping the loop.
     */
    private void parseCategoryPage(Context context, String result, CategoryPage list_cat_pages) {
        if (result != null) {
            try {

                Category category;
                Page page;
                com.zalverel.object.URL url;

                Log.d("PARSING", "Data: " + result);

                JSONObject json_data = new JSONObject(result);

                JSONArray jArray_cats = json_data
                        .getJSONArray(JSON_FIELDS.CATEGORIES);

                for (int i = 0; i < jArray_cats.length(); i++) {
                    category = null;
                    try {
                        category = new Category(
                                jArray_cats.getJSONObject(i));
                    } catch (JSONException e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                        Log.e("PARSING CATEGORY", "Error parsing data for category "
                                + e.toString());
                    }
                    if (category != null
                            && CommonFunctions.isCategoryInFilter(context, category)) {

                        // Marked as a menu entry so list code can tell these apart from other list
                        // types.
                        category
                                .setList_type(Category.CATEGORY_FIELDS.LIST_TYPE_MENU);
                        list_cat_pages.getList_categories().add(category);
                    }
                }

                Log.i("PARSING", "Start to parse data for pages");

                JSONArray jArray_pages = json_data
                        .getJSONArray(JSON_FIELDS.PAGES);

                // The site's pages go in order ahead of the pages already in the list
                int pageIndex = 0;
                for (int i = 0; i < jArray_pages.length(); i++) {
                    page = null;
                    try {
                        page = new Page(jArray_pages.getJSONObject(i));

                    } catch (JSONException e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                        Log.e("PARSING PAGE", "Error parsing data for page "
                                + e.toString());
                    }
                    // Pages whose title is null, empty or the literal text "null" are dropped.
                    if (page != null && page.getTitle() != null
                            && !page.getTitle().equals("") && !page.getTitle().equals("null")) {
                        page
                                .setList_type(Page.POST_FIELDS.LIST_TYPE_MENU);
                        // Example: existing pages [A, B] and site pages P1, P2 give [P1, P2, A,
                        // B]; skipped pages do not advance pageIndex.
                        list_cat_pages.getList_pages().add(pageIndex++, page);
                    }
                }

                JSONArray jArray_urls = json_data
                        .optJSONArray(JSON_FIELDS.URLS);

                if (jArray_urls != null) {

                    for (int i = 0; i < jArray_urls.length(); i++) {
                        url = null;
                        try {
                            url = new com.zalverel.object.URL(jArray_urls.getJSONObject(i));

                        } catch (JSONException e) {
                            Crashlytics.logException(e);
                            e.printStackTrace();
                            Log.e("PARSING CATEGORY", "Error parsing data for url "
                                    + e.toString());
                        }
                        if (url != null) {

                            list_cat_pages.getList_urls().add(url);
                        }
                    }
                }

            } catch (JSONException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                Log.e("PARSING", "Error parsing data " + e.toString());
            } catch (NullPointerException e1) {
                Crashlytics.logException(e1);
                Log.e("PARSING", "Error parsing data " + e1.toString());
            }
        }
    }

    /**
     * Offset defaults to "0" here, whereas getAllPosts omits it when null. The slug "allposts", or
     * a null slug, fetches every post under the category filter; any other slug is sent as the
     * category.
     */
    public List<Post> getPostsByCategorySlug(String slug, Integer offset) {
        // Building parameters
        Map<String, String> parametersMap = getDefaultParamsHashMap();
        boolean isApplyFilters = false;
        if (offset != null) {
            parametersMap.put(HTTP_PARAMS.OFFSET, offset.toString());
        } else {
            parametersMap.put(HTTP_PARAMS.OFFSET, "0");
        }
        //Filter isn't applied to categories
        if (slug != null) {
            if (!slug.equals("allposts")) {
                parametersMap.put(HTTP_PARAMS.CATEGORY, slug);
            } else {
                isApplyFilters = true;
            }
        } else {
            isApplyFilters = true;
        }
        if (isApplyFilters){
            if (CommonFunctions.isCategoryFilterSet(BaseApplication.getContext())){
                String strCategoriesFilter = BaseApplication.getContext().getResources().getString(R.string.category_filter);
                parametersMap.put("categories", strCategoriesFilter);
            }
        }

        GetPostsResult postsResult = getPostsResult(parametersMap);
        return postsResult.getPosts();
    }

    @NonNull
    private Map<String, String> getDefaultParamsHashMap() {
        Map<String, String> parametersMap = new LinkedHashMap<String, String>();
        parametersMap.put(HTTP_PARAMS.PLATFORM, "android");
        parametersMap.put("allow_lazy", "true");
        parametersMap.put("zalverel", "true");
        parametersMap.put("image_format", "2");
        parametersMap.put("app_version", "2.0");
        return parametersMap;
    }

    /**
     * A null search is put into the map as a null value.
     */
    public List<Post> getPostsBySearch(String search, Integer offset) {

        Log.i("log_tag", "Retrieving posts from Wordpress for search = "
                + search);

        Map<String, String> parametersMap = getDefaultParamsHashMap();
        if(offset != null) {
            parametersMap.put(HTTP_PARAMS.OFFSET, offset.toString());
        }
        parametersMap.put(HTTP_PARAMS.SEARCH, search);

        GetPostsResult postsResult = getPostsResult(parametersMap);
        return postsResult.getPosts();
    }

    /**
     * Runs a post list query and separates the outcome. success true with a list means a normal
     * body or a parsable error body. success true with null means a numeric field failed to parse.
     * success false means any other failure.
     */
    private GetPostsResult getPostsResult(Map<String, String> parametersMap) {
        SettingsUtils.getSettingsPreference(BaseApplication.getContext());
        // The subscriber's name and password go in the request body, not in its address
        Map<String, String> fieldsMap = new HashMap<>();
        if(CommonFunctions.getSubscriptionsEnable()) {
            String subscriptionsUsername = BaseApplication.getInstance().subscriptionUsername;
            String subscriptionsPassword = BaseApplication.getInstance().subscriptionPassword;
            fieldsMap.put("username", subscriptionsUsername);
            fieldsMap.put("password", subscriptionsPassword);
        }
        // The timings printed below are nanoTime differences divided by 1e6, so they are in
        // milliseconds.
        long start_time = System.nanoTime();
        try {
            initializeRetrofit(SettingsUtils.getPluginsUrl()+"/");
            long end_time = System.nanoTime();
            double difference = (end_time - start_time)/1e6;
            System.out.println("TESTING: Retrofit initialization in " + String.valueOf(difference));
            start_time = System.nanoTime();
            Call<PostsResponseObject> posts = retrofit.create(WordpressGETRequestsAdapter.class).postsList(fieldsMap, parametersMap);
            System.out.println("POST version");
            difference = (System.nanoTime() - start_time)/1e6;
            System.out.println("TESTING: Retrofit initialize posts request in " + String.valueOf(difference));
            start_time = System.nanoTime();
            Response<PostsResponseObject> response = posts.execute();
            difference = (System.nanoTime() - start_time)/1e6;
            System.out.println("TESTING: Retrofit get posts response in " + String.valueOf(difference));
            start_time = System.nanoTime();
            if(response != null) {
                System.out.println("TESTING: Retrofit response code " + response.message() );
                PostsResponseObject responseObject = response.body();
                if(responseObject != null) {
                    difference = (System.nanoTime() - start_time)/1e6;
                    System.out.println("TESTING: Retrofit get posts in " + String.valueOf(difference));
                    return new GetPostsResult(true, responseObject.postList);
                } else {
                    // The post list may also arrive in the error body
                    ResponseBody responseBody = response.errorBody();
                    if (responseBody != null) {
                        String responseString = responseBody.string();
                        difference = (System.nanoTime() - start_time)/1e6;
                        System.out.println("TESTING: Retrofit get posts in " + String.valueOf(difference));
                        // The error body is parsed with the same Gson, so the numeric adapters
                        // apply here too. A body that is not JSON reaches the catch block.
                        return new GetPostsResult(true, postsGsonDeserializer.fromJson(responseString, PostsResponseObject.class).postList);
                    }
                }
            }
        } catch(Exception e) {
            // Example: a post field "id": "12a" makes IntegerTypeAdapter throw JsonSyntaxException
            // with a NumberFormatException cause. That case returns success with a null list and
            // is not sent to Crashlytics.
            if(e.getClass() == JsonSyntaxException.class) {
                if(e.getCause() instanceof NumberFormatException) {
                    return new GetPostsResult(true, null);
                }
            }
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return new GetPostsResult(false, null);
    }

    /**
     * Returns the raw body for a permalink lookup, or null on any failure, including an empty
     * body.
     */
    public String getPostsForPermalinkRetrofit(String permalink) {
		String result = null;

		Map<String, String> parameters = new HashMap<>();
		parameters.put(HTTP_PARAMS.PLATFORM, "android");
		parameters.put("permalink", permalink);
		parameters.put("allow_lazy", "false");
		try {
			initializeRetrofit(SettingsUtils.getPluginsUrl() + "/");
			Call<ResponseBody> posts = retrofit.create(WordpressGETRequestsAdapter.class).postsListRaw(parameters);
			Response<ResponseBody> response = posts.execute();
            result = response.body().string();
        } catch (Exception e) {
            Crashlytics.logException(e);
		    e.printStackTrace();
		}

		return result;
	}


	/**
	 * Tells a missing post (success true, post null) apart from a failed request (success false).
	 * The returned post must have exactly the id asked for.
	 */
	public GetPostResult getPostResult(int post_id) {

		// Building parameters
        Map<String, String> parametersMap = getDefaultParamsHashMap();
        parametersMap.put(HTTP_PARAMS.POST_ID, Integer.toString(post_id));

        GetPostsResult postsResult = getPostsResult(parametersMap);
        if (postsResult.isSuccess()) {
            List<Post> posts = postsResult.getPosts();
            if (posts != null) {
                for (Post post : posts) {
                    if (post.id == post_id) {
                        return new GetPostResult(true, post);
                    }
                }
            }
            return new GetPostResult(true, null);
        } else {
            return new GetPostResult(false, null);
        }
    }

    /**
     * The query string built here is split back into parameters by httpRequestRetrofit before the
     * request is sent.
     */
    public String getPostContent(Post post) {

        String strURL = SettingsUtils.getFullArticleUrl() + "?post_id=" + post.id
                + "&fullcontent=true&zalverel=true";
        return getUrlContent(strURL);
    }

    public String getUrlContent(String url) {
        return httpRequestRetrofit(url, null);
    }


    //Parse version from json
    public String getPluginVersion(String url) {

        //Append suffix to url
        url += "/version";

        // Example: a base of "host/api" is requested as "host/api/version", and the reply must be
        // a JSON object with a string "version".
        String content = getUrlContent(url);
        String version = null;
        if (content != null) {
            try {
                JSONObject json = new JSONObject(content);
                version = json.getString("version");
            } catch (JSONException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
        return version;
    }


    public String getCommentsByPost(int post_id) {

        Log.i("log_tag", "Retrieving comments from Wordpress");

        // The id is appended to the comments address as-is, followed by another query pair;
        // everything after the last '?' then becomes the parameter map.
        String strURL = SettingsUtils.getCommentsUrl() + post_id + "&zalverel=true";
        String result = httpRequestRetrofit(strURL, null);

        if (result != null) {
            Log.e("INTERNET", result);
        }

        return result;
    }

    /**
     * Posts a comment through httpRequestRetrofit. The response is discarded and the method always
     * returns null. The comment must have a post and an author, or the lookups throw before any
     * request.
     */
    public List<Post> addComment(Comment comment) {

        Log.i("log_tag", "Add a comment");

        String strURL = SettingsUtils.getAddCommentUrl() + "?zalverel=true";
        Map<String, String> params = new HashMap<>();
        params.put(HTTP_PARAMS.COMMENT_POST_ID, Integer.toString(comment.getPost().getId()));
        params.put(HTTP_PARAMS.AUTHOR, comment.getAuthor().getName());
        params.put(HTTP_PARAMS.EMAIL, comment.getAuthor().getEmail());
        params.put(HTTP_PARAMS.COMMENT, comment.getContent());
        httpRequestRetrofit(strURL, params);

        return null;

    }

    /**
     * Must run before each retrofit.create, since it sets the base address that call resolves
     * against. baseUrl must end in '/'.
     */
    private void initializeRetrofit(String baseUrl) {
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(postsGsonDeserializer))
                .build();
    }

    /**
     * Holds a permalink lookup result: the parsed JSON root, the post list, and the id and type of
     * the last parsed post.
     */
    public static class permalinkResponse{
        public int ID;
        public String type;
        public JSONObject result;
        public List<Post> posts;
    }

    /**
     * Reads integers that may arrive as JSON numbers or strings, since nextString accepts both.
     * JSON null stays null and an empty string becomes 0. Text such as "1.5" raises
     * JsonSyntaxException wrapping the NumberFormatException, which getPostsResult recognises.
     */
    public class IntegerTypeAdapter extends TypeAdapter<Number> {
        @Override
        public void write(JsonWriter out, Number value) throws IOException {
            if(value == null)
                out.nullValue();
            else
                out.value(value);
        }

        @Override
        public Number read(JsonReader in) throws IOException {
            final JsonToken peek = in.peek();
            final Integer value;

            if(peek == JsonToken.NULL){
                in.nextNull();
                return null;
            }
            else {
                try {
                    String string = in.nextString();
                    if ("".equals(string)) {
                        value = 0;
                    } else {
                        value = Integer.parseInt(string);
                    }
                } catch (NumberFormatException ex) {
                    throw new JsonSyntaxException(ex);
                }
            }
            return value;
        }
    }

    /**
     * Same rules as IntegerTypeAdapter for Double: null stays null, "" becomes 0.0, "2.5" and 2.5
     * both give 2.5, and other text raises JsonSyntaxException wrapping NumberFormatException.
     */
    public class DoubleTypeAdapter extends TypeAdapter<Double> {
        @Override
        public void write(JsonWriter out, Double value) throws IOException {
            if(value == null)
                out.nullValue();
            else
                out.value(value);
        }

        @Override
        public Double read(JsonReader in) throws IOException {
            final Double value;
            final JsonToken peek = in.peek();
            if(peek == JsonToken.NULL){
                in.nextNull();
                return null;
            }
            else {
                try {
                    String string = in.nextString();
                    if ("".equals(string)) {
                        value = 0d;
                    } else {
                        value = Double.parseDouble(string);
                    }
                } catch (NumberFormatException ex) {
                    throw new JsonSyntaxException(ex);
                }
            }
            return value;
        }
    }
}
