/*
 * Application entry point that records itself as the process-wide context used by the card
 * loaders. It also sets up push messaging, the customer-service SDK, share-platform keys and the
 * file downloader before other components run.
 */
package wsd.card;

import android.app.Application;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;
import com.liulishuo.filedownloader.util.FileDownloadLog;
import com.meiqia.core.MQManager;
import com.meiqia.core.callback.OnInitCallBackOn;
import com.umeng.socialize.PlatformConfig;

import java.net.Proxy;

public class CustomerApp extends Application {

    /**
     * Set in onCreate; anything that reads it earlier sees null.
     */
    public static Context sGlobalContext = null;

    public CustomerApp() {
        // Share-platform keys are registered in the constructor, so they are in place before
        // onCreate and before any share call.
        PlatformConfig.setSinaWeibo("YOUR_WEIBO_APP_KEY", "YOUR_WEIBO_APP_SECRET");
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
    }

    public void onCreate() {
        super.onCreate();
        sGlobalContext = this;

        // Download and push libraries both log in debug mode.
        FileDownloadLog.NEED_LOG = true;
        // 极光推送
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);

        // 美洽
        MQManager.init(this, "YOUR_MEIQIA_APP_KEY", new OnInitCallBackOn() {
            @Override
            public void onSuccess() {
                // Init meiqia success
            }

            @Override
            public void onFailure(int code, String message) {
                // Init meiqia failed
            }
        });

        // Downloads use the library's URL connection with a 15 second (15_000 ms) connect timeout
        // and never go through a proxy, whatever the system proxy settings are.
        FileDownloader.setupOnApplicationOnCreate(this)
                .connectionCreator(new FileDownloadUrlConnection.Creator(new FileDownloadUrlConnection.Configuration()
                        .connectTimeout(15_000)
                        .proxy(Proxy.NO_PROXY)))
                .commit();
    }
}
