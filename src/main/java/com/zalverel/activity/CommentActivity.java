/*
 * Shows the comment thread of one locally stored post and lets the user send a new comment.
 * onCreate copies the shared drawer menu from Utils.menu, looks the post up in PostsTable by the
 * intent's "post" id, and, if it is found, titles the toolbar with the comment count and calls
 * loadComments. loadComments fetches the comment HTML on a worker thread and hands it to the UI
 * thread through uiHandler, where it also creates the Comment that the send button needs. Post
 * updates that arrive through PostNetworkStatusCommunicator while the screen is resumed replace
 * the post and rerun the same steps.
 */
package com.zalverel.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.lasm.android.R;
import com.zalverel.application.BaseApplication;
import com.zalverel.network.ZalverelAPI;
import com.zalverel.object.Comment;
import com.zalverel.object.Post;
import com.zalverel.object.User;
import com.zalverel.sqlite.PostsTable;
import com.zalverel.tasks.LoadPostTaskResultCallback;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.ZalverelWebViewClient;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.PostNetworkStatusCommunicator;
import com.zalverel.tools.PostUpdateListener;
import com.zalverel.utils.ToolbarUtils;
import com.zalverel.utils.Utils;
import com.zalverel.views.MLWebViewWithLoading;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

public class CommentActivity extends DrawerFragmentActivity implements LoadPostTaskResultCallback, PostUpdateListener {

    /**
     * Created while the activity is constructed, so it posts to the main thread; the page-finished
     * scroll and loadComments use it to touch views from the UI thread.
     */
    private final Handler uiHandler = new Handler();



    private Post post;
    private Toolbar toolbar;
    private MLWebViewWithLoading webview_comments;
    private ScrollView mScrollView;
    private TextView txt_nothing;
    /**
     * Comment HTML from the latest fetch. It is written on the worker thread in loadComments and
     * read by the Runnable that method posts; a null value is treated like an empty thread.
     */
    private String comments;
    /**
     * Replaced on each send by the profile stored in preferences, so it holds the last saved
     * author rather than a fresh user.
     */
    private User user = new User();
    private ZalverelAPI api = new ZalverelAPI();
    /**
     * Draft comment for the current post. It stays null until a loadComments round finishes on the
     * UI thread, and until then the send button only refocuses the text box.
     */
    private Comment comment;
    private EditText txt_comment;
    private Button btn_send;
    private MySharedPreferences preferences;
    private InputMethodManager inputManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        // Fills the inherited navigationView. Instead of rebuilding the drawer from the database,
        // it copies the items that setupNavigationDrawer stored in Utils.menu, keeping group, id,
        // order, title and intent. If Utils.menu is still null, the layout's own menu is left in
        // place.
        navigationView = (NavigationView) findViewById(R.id.navigationView);
        Menu menu = navigationView.getMenu();

        if (Utils.menu != null) {
            menu.clear();
            for (int i = 0; i < Utils.menu.size(); i++) {
                MenuItem m1 = Utils.menu.getItem(i);
                MenuItem m2 = menu.add(m1.getGroupId(), m1.getItemId(), m1.getOrder(), m1.getTitle());
                m2.setIntent(m1.getIntent());
            }
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        ToolbarUtils.setBackgroundColor(this, toolbar);

        mScrollView = (ScrollView) findViewById(R.id.scroll);
        txt_nothing = (TextView) findViewById(R.id.txt_nothing);

        txt_comment = (EditText)findViewById(R.id.txt_comment);

        // The RTL flag comes from the ZalverelPreferences file and defaults to false.
        // View.setTextDirection needs API 17, hence the version check; the same test is repeated
        // later for the dialog fields.
        SharedPreferences settings = getApplicationContext().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        boolean isRtlFromConfig = CommonFunctions.getBooleanPreference(settings, "rtl_text_enable", false);

        if (isRtlFromConfig && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            this.findViewById(android.R.id.content).setTextDirection(View.TEXT_DIRECTION_RTL);
            txt_comment.setTextDirection(View.TEXT_DIRECTION_RTL);
        }

        webview_comments = (MLWebViewWithLoading) findViewById(R.id.webview_comments);
        // Once a page finishes loading, this client waits 500 ms and then scrolls the outer
        // ScrollView to the bottom of its content, so the end of the loaded thread is shown after
        // the WebView has had time to lay out.
        ZalverelWebViewClient client = new ZalverelWebViewClient(CommentActivity.this, webview_comments.getWebView()) {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.smoothScrollTo(0, mScrollView.getChildAt(0).getBottom());
                    }


                }, 500);

            }
        };

        webview_comments.setup(this, client);
        webview_comments.enableProgress(true);
        webview_comments.setAllowOpenBrowserActivity(true);
        // Matches the utf-8 charset passed to loadData in loadComments.
        webview_comments.getSettings().setDefaultTextEncodingName("utf-8");

        // A missing extra yields 0. Whatever the lookup returns decides everything below: a null
        // post leaves the send button disabled and loads no comments.
        int postId = getIntent().getIntExtra("post", 0);

        btn_send = (Button) findViewById(R.id.btn_send);

        // The table is opened, queried and closed synchronously on the UI thread before any view
        // depends on post.
        PostsTable postsTable = new PostsTable(BaseApplication.getContext());
        postsTable.open();
        post = postsTable.getPostsById(postId);
        postsTable.close();

        // Runs before the click listener is set, so the button starts enabled only when the lookup
        // found a post.
        updateSendBtn();

        preferences = new MySharedPreferences(getApplicationContext());

        // Example: with comments_count 5, the title becomes "5 " followed by the title_comments
        // string.
        if (post != null) {
            updateUIAfterPostLoaded(toolbar, post.comments_count + " " + getString(R.string.title_comments));
        }


        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        btn_send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sending needs both non-empty text and the Comment built by loadComments.
                // Otherwise focus simply returns to the text box and no dialog opens.
                if (txt_comment.getText().length() > 0 && comment != null) {
                    comment.setContent(txt_comment.getText().toString());
                    // A reload while the dialog is open replaces the field; OK sends this one.
                    final Comment comment = CommentActivity.this.comment;

                    AlertDialog.Builder alert = new AlertDialog.Builder(CommentActivity.this);
                    LayoutInflater inflater = LayoutInflater
                            .from(CommentActivity.this);
                    View dialog_view = inflater.inflate(
                            R.layout.dialog_comment, null);
                    final EditText txt_name = (EditText) dialog_view
                            .findViewById(R.id.txt_name);
                    final EditText txt_email = (EditText) dialog_view
                            .findViewById(R.id.txt_email);
                    // Prefills name and email from the profile saved by the previous confirmed
                    // send.
                    user = preferences.getUserPreferences();
                    txt_name.setText(user.getName());
                    txt_email.setText(user.getEmail());
                    alert.setView(dialog_view)
                            .setTitle(
                                    getResources().getString(
                                            R.string.msg_comment))
                            .setPositiveButton(
                                    getResources().getString(
                                            R.string.btn_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            dialog.dismiss();
                                            // The author is built from the dialog fields, and the
                                            // current time is stamped just before api.addComment.
                                            // The author is then saved as the profile that
                                            // prefills the next dialog.
                                            comment.setAuthor(new User(txt_name
                                                    .getText()
                                                    .toString(), txt_email
                                                    .getText().toString()));
                                            comment.setDate_time(new Date());
                                            api.addComment(comment);
                                            txt_comment.setText("");
                                            if (inputManager.isAcceptingText())
                                            inputManager.hideSoftInputFromWindow(
                                                            CommentActivity.this
                                                                    .getWindow()
                                                                    .getCurrentFocus()
                                                                    .getWindowToken(),
                                                            0);
                                            preferences
                                                    .setPreferencesProfile(comment
                                                            .getAuthor());
                                            Toast.makeText(
                                                            getApplicationContext(),
                                                            getResources().getString(
                                                                            R.string.msg_comment_sent),
                                                            Toast.LENGTH_LONG)
                                                    .show();
                                            // Reloads the thread at once. When the fetch
                                            // completes, this also swaps in a new Comment, so the
                                            // next send does not reuse the one just sent.
                                            loadComments(0);
                                        }
                                    })
                            .setNegativeButton(
                                    getResources().getString(
                                            R.string.btn_cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int id) {
                                            dialog.cancel();
                                        }
                                    });
                    // The dialog is created before the watcher so the watcher can reach its
                    // positive button. AlertDialog creates its buttons only when shown, which is
                    // why the initial enabled state is set after dialog.show().
                    final AlertDialog dialog = alert.create();
                    if (isRtlFromConfig && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        txt_name.setTextDirection(View.TEXT_DIRECTION_RTL);
                        txt_email.setTextDirection(View.TEXT_DIRECTION_RTL);
                    }

                    TextWatcher textwatcher = new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            handleText();
                        }

                        // OK is enabled only while both name and email are non-empty; the email's
                        // format is not checked.
                        private void handleText() {
                            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            if (txt_name.getText().length() > 0 && txt_email.getText().length() > 0) {
                                okButton.setEnabled(true);
                            } else {
                                okButton.setEnabled(false);
                            }
                        }
                    };
                    txt_name.addTextChangedListener(textwatcher);
                    txt_email.addTextChangedListener(textwatcher);

                    dialog.show();

                    // Applies the same rule as handleText to the prefilled values, because the
                    // watcher fires only on later edits.
                    if (txt_name.getText().length() > 0 && txt_email.getText().length() > 0) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    } else {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }

                } else
                    txt_comment.requestFocus();
            }

        });
    }

    /**
     * Does nothing when post is null, so loadComments is never started without a post.
     */
    private void updateUIAfterPostLoaded(Toolbar toolbar, String title) {
        if (post != null) {
            loadComments(0);
            ToolbarUtils.setTitle(this, toolbar, title);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This screen receives post updates only between onResume and onPause.
        PostNetworkStatusCommunicator.addListener(this);

    }

    @Override
    protected void onPause() {
        super.onPause();

        PostNetworkStatusCommunicator.removeListener(this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, but only the Up arrow acts, by finishing this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }


    @Override
    public void onPostReceived(Post p, int id) {
        PostNetworkStatusCommunicator.updatePost(p, id);
    }

    @Override
    public void postUpdated(Post p, int id) {
        post = p;

        updateSendBtn();

        if (post != null) {
            updateUIAfterPostLoaded(toolbar, post.comments_count + " " + getString(R.string.title_comments));
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Article not available")
                    .setMessage("This article is no longer available.")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    }).setCancelable(false).show();
        }
    }

    /**
     * Each call starts a new thread that sleeps for delay ms, fetches the comments for post's id,
     * and posts the result to the UI thread. Calls are not serialized, so each one writes the
     * shared comments field and creates its own Comment. The callers here pass 0 and call it only
     * when post is non-null.
     */
    public void loadComments(final long delay) {
        // A later post update may set the field to null; this round keeps its own post.
        final Post post = this.post;
        new Thread() {

            @Override
            protected void finalize() throws Throwable {
                super.finalize();
            }

            @Override
            public void run() {
                try {
                    // An interrupted sleep is logged to Crashlytics, and the fetch still goes
                    // ahead.
                    Thread.sleep(delay);
                } catch (InterruptedException e1) {
                    Crashlytics.logException(e1);
                    e1.printStackTrace();
                }
                comments = api.getCommentsByPost(post.getId());
                uiHandler.post(new Runnable() {
                    @Override
                    protected void finalize() throws Throwable {
                        System.out.println(post.comments_count);
                        super.finalize();
                    }

                    @Override
                    public void run() {
                        // Only HTML that contains the "ml_comment" marker counts as a thread.
                        // Anything else, including null, shows txt_nothing and hides the WebView.
                        if (comments != null && comments.contains("ml_comment")) {
                            try {
                                // URLEncoder turns spaces into '+', which loadData would show
                                // literally, so every '+' becomes %20. Example: "a b" encodes to
                                // "a+b" and then to "a%20b"; a literal '+' was already encoded as
                                // %2B, so it is not affected.
                                String data = URLEncoder.encode(comments, "utf-8").replaceAll("\\+", "%20");
                                webview_comments.loadData(data, "text/html", "utf-8");
                                txt_nothing.setVisibility(View.GONE);
                                webview_comments.setVisibility(View.VISIBLE);
                            } catch (UnsupportedEncodingException e) {
                                Log.e("webview", "", e);
                            }
                        } else {
                            txt_nothing.setVisibility(View.VISIBLE);
                            webview_comments.setVisibility(View.GONE);
                        }
                        // Created whatever the fetch returned; this is the step that lets the send
                        // button work.
                        comment = new Comment();
                        comment.setPost(post);
                    }
                });
            }
        }.start();
    }

    /**
     * The button is enabled exactly when a post is present; it is called from onCreate and
     * postUpdated.
     */
    private void updateSendBtn() {
        if (post != null){
            btn_send.setEnabled(true);
        } else {
            btn_send.setEnabled(false);
        }
    }

}
