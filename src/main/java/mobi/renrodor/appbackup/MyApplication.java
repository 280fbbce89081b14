/*
 * Sets up the app process and holds the state other classes share. onCreate registers the context
 * and config, starts Firebase Analytics if the AsyncTask class loads, and creates a cached thread
 * pool. It then stores the instance and, unless ads are disabled, initializes the ad loader. Other
 * classes reach the context and the pool through the static getters.
 */
package mobi.renrodor.appbackup;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import base.app.config.ConfigInit;
import base.app.config.DeviceCheck;
import app.context.ContextHolder;
import mobi.renrodor.advertise.AdLoadMaster;
import mobi.renrodor.advertise.interf.AdConfigure;
import mobi.renrodor.advertise.util.AdUtils;

public class MyApplication extends MultiDexApplication {

	private static MyApplication instance;
	private static ExecutorService executor;

	/**
	 * Returns null until onCreate has stored the instance.
	 */
	public static Context getContext() {
		return instance;
	}

	/**
	 * Creates a pool lazily if called before onCreate; onCreate then replaces it with a new pool
	 * regardless. A cached pool starts threads on demand and reuses idle ones.
	 */
	public static ExecutorService getExecutor() {
		if (executor == null) {
			executor = Executors.newCachedThreadPool();
		}
		return executor;
	}

	@Override
	public void onCreate() {
		ContextHolder.setContext(this);
		ConfigInit.init(this);
		try {
			//检查AsyncTask等是否可用，若不可用则跳过初始化FirebaseAnalytic ，防止崩溃,避免不必要的后续处理
			Class.forName("android.os.AsyncTask");
			FirebaseAnalytics.getInstance(this);
		} catch (Throwable t) {
		}

		executor = Executors.newCachedThreadPool();
		// The instance must be set before the ad setup below, because that setup calls
		// getContext().
		instance = this;
		if(!DeviceCheck.isAdsDisabled()){
			AdLoadMaster.init(getContext(), new AdConfigure("ca-app-pub-0000000000000000~0000000000",
					AdUtils.readAssetText(getContext(), "defaultAdJson")));
		}

		super.onCreate();
	}
}
