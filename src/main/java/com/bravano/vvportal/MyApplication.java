/*
 * Holds process-wide state: a static handle to the running application, a cached thread pool that
 * the screens and the download code share for background work, and the signed-in member.
 */
package com.bravano.vvportal;

import android.app.Application;

import com.bravano.vvportal.entity.Member;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyApplication extends Application {

    public static MyApplication instance;

    public ExecutorService executorService;

    /**
     * Null while nobody is signed in.
     */
    public Member member;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        executorService = Executors.newCachedThreadPool();
    }
}
