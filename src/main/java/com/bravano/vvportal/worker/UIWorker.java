package com.bravano.vvportal.worker;

import android.util.DisplayMetrics;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

import java.util.ArrayList;

public class UIWorker {

    /**
     * {cover width, cover height, vertical shadow, horizontal shadow, group width, group height}
     * from the screen width: three covers a row on a phone, five on a pad.
     */
    public static int[] calculateBookshelfSize() {
        DisplayMetrics dm = MyApplication.instance.getResources().getDisplayMetrics();
        int coverW = dm.widthPixels / (DimensionTool.isPad() ? 5 : 3) * 3 / 4;
        int coverH = coverW * 4 / 3;
        int shadowV = coverH / 30;
        int shadowH = coverW / 30;
        return new int[]{coverW, coverH, shadowV, shadowH, coverW + 2 * shadowH, coverH + 2 * shadowV};
    }

    /**
     * 0 when bought or free; 2 (buy) for charge 3; for charge 2, 1 (log in) with no member and 2
     * for a member of type 2; else 0.
     */
    public static int getFreeType(int charge, int payed) {
        if (payed == 2 || charge == 1) return 0;
        if (charge == 3) return 2;
        if (charge == 2) {
            if (MyApplication.instance.member == null) return 1;
            if (MyApplication.instance.member.type == 2) return 2;
        }
        return 0;
    }

    /**
     * Audio and video courses have square covers.
     */
    public static boolean isMedia(int type, int goodsType) {
        return type == 1 && (goodsType == 2 || goodsType == 3);
    }

    /**
     * {dStatus, dProgress} of a series from its books' states, where the book bookId has just
     * changed to status (0 is a progress update of a downloading book). Null when none of its books
     * has a download. Downloading wins over waiting, and all done makes it done; the progress is
     * the mean of its books'.
     */
    public static int[] getSeriesDownloadStatus(Series series, int bookId, int status, int dStatus) {
        ArrayList<Integer> ids = BookViewerWorker.getBookIds(series);
        int known = 0, done = 0, downloading = 0, waiting = 0, progress = 0;
        for (int goodsId : ids) {
            int[] state = DatabaseWorker.getDownloadState(1, goodsId);
            if (goodsId == bookId) state[0] = status == 0 ? 1 : status;
            if (state[0] != 0) known++;
            if (state[0] == 3) done++;
            if (state[0] == 1) downloading++;
            if (state[0] == 4) waiting++;
            progress += state[0] == 3 ? 100 : state[1];
        }
        if (known == 0) return null;
        int seriesStatus = downloading > 0 ? 1 : waiting > 0 ? 4 : done == ids.size() ? 3 : 2;
        return new int[]{seriesStatus, progress / ids.size()};
    }
}
