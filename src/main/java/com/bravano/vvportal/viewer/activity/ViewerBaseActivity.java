/*
 * Base for the course players. It keeps a retained data fragment, found by tag, that holds a
 * running book fetch across recreation. It also runs buying and sign-in and reports success
 * through abstract callbacks that each subclass implements. onCreate must run before
 * getViewerDataFragment, since it sets fragmentManager. The class also shows and dismisses a share
 * dialog and broadcasts when the viewer is left.
 */
package com.bravano.vvportal.viewer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.billing.BillingStandIn;
import com.bravano.vvportal.billing.SignInStandIn;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.video.MultiMediaGetBookTask;
import com.bravano.vvportal.viewer.video.ParseSubtitleTask;
import com.bravano.vvportal.worker.ToastWorker;

/**
 * What the course players share: the retained data fragment, buying, signing in and sharing.
 */
public abstract class ViewerBaseActivity extends Activity {

    /**
     * Tag by which the single data fragment is found again.
     */
    private static final String TAG_DATA = "frag_viewer_data";

    protected FragmentManager fragmentManager;
    /**
     * Taken from the data fragment in onCreate; subclasses set it when they start a fetch.
     */
    protected MultiMediaGetBookTask getBookTask;
    private AlertDialog shareDialog;

    protected abstract void loginSuccess();

    protected abstract void buySuccess(int bookId);

    protected abstract void bookRefreshViewReadState();

    protected abstract void bookRefreshViewBuyStatus();

    /**
     * The book fetched again after a purchase or a sign-in.
     */
    public abstract void multiMediaGetNewBook(Book book);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getFragmentManager();
        // A book fetch that outlived the last instance reports to this one.
        getBookTask = getViewerDataFragment().getBookTask;
        if (getBookTask != null) getBookTask.setActivity(this);
    }

    /**
     * Looks the fragment up by tag and adds one if absent; commitNow makes it findable at once, so
     * a second call in the same pass does not add another.
     */
    public ViewerDataFragment getViewerDataFragment() {
        ViewerDataFragment fragment = (ViewerDataFragment) fragmentManager.findFragmentByTag(TAG_DATA);
        if (fragment == null) {
            fragment = new ViewerDataFragment();
            fragmentManager.beginTransaction().add(fragment, TAG_DATA).commitNow();
        }
        return fragment;
    }

    /**
     * Billing answers paid or not; on paid the screens hear of it and the player fetches the book
     * again.
     */
    public void buyClick(int id, int goodsKind, String name, String companyIdentifier, String identifier, int companyId, String cover, int type, boolean fromDetail) {
        // pay answers at once; on true the purchase is broadcast with its goods kind, then the
        // subclass's buySuccess runs.
        if (BillingStandIn.pay(id)) {
            BroadcastTool.sendBuySuccess(id, goodsKind);
            buySuccess(id);
        } else {
            ToastWorker.showNoImgToast(this, getString(R.string.buy_refused));
        }
    }

    public void loginClick(boolean fromDetail) {
        Member member = SignInStandIn.signIn();
        if (member != null) {
            // The member is stored on the application before loginSuccess, so code run from that
            // callback can read it.
            MyApplication.instance.member = member;
            loginSuccess();
        } else {
            ToastWorker.showNoImgToast(this, getString(R.string.login_refused));
        }
    }

    public void openShareDialog(Book book, int lessonNo, String serialNo) {
        // share_text is formatted with the book name, the lesson number and the serial number, and
        // that same text is what gets sent.
        final String text = getString(R.string.share_text, book.name, lessonNo, serialNo);
        // Kept in a field so closeShareDialog can dismiss it.
        shareDialog = new AlertDialog.Builder(this).setTitle(R.string.share).setMessage(text)
                .setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Plain-text ACTION_SEND, offered through a chooser.
                        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
                        startActivity(Intent.createChooser(intent, getString(R.string.share)));
                    }
                }).show();
    }

    public void closeShareDialog() {
        // Does nothing when no dialog was opened or it is already closed.
        if (shareDialog != null && shareDialog.isShowing()) shareDialog.dismiss();
    }

    /**
     * The shelf reloads its records.
     */
    public void sendQuitViewerBroadcast() {
        BroadcastTool.sendLocalBroadcast(new Intent(BroadcastTool.ACTION_QUIT_VIEWER));
    }

    /**
     * Keeps the running book fetch and subtitle parse across recreation.
     */
    public static class ViewerDataFragment extends Fragment {
        /**
         * Read directly by the enclosing activity's onCreate.
         */
        private MultiMediaGetBookTask getBookTask;
        private ParseSubtitleTask parseSubtitleTask;

        public ViewerDataFragment() {
            // Retained across configuration changes, so the task references survive the activity's
            // recreation.
            setRetainInstance(true);
        }

        public void setGetBookTask(MultiMediaGetBookTask task) {
            getBookTask = task;
        }

        public ParseSubtitleTask getParseSubtitleTask() {
            return parseSubtitleTask;
        }

        public void setParseSubtitleTask(ParseSubtitleTask task) {
            parseSubtitleTask = task;
        }
    }
}
