/*
 * Starts a ChatServer through AppHost, builds MainActivity under Robolectric and prints the
 * fragment name and all on-screen texts twice. The first printout comes right after create and
 * start, while the splash fragment is showing. The second comes after resume, once StartFragment
 * has been replaced and the container holds text. The server is stopped at the end.
 */
package work.mintalk.chat;

import chatserver.ChatServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

/**
 * アプリの起動 (テストではない): 代役のチャットサーバーを起動し、MainActivity を Robolectric 上で開いて、
 * 起動時の要求に答えが返った後の画面の文字を表示する。README の起動コマンドから使う。
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        ChatServer server = AppHost.startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        MainActivity activity = controller.get();
        System.out.println("== " + AppHost.shown(activity).getClass().getSimpleName() + " (splash): "
                + AppHost.texts(activity.getWindow().getDecorView()));
        // The rest of the lifecycle runs only after the first printout, so that printout captures
        // the splash state.
        controller.postCreate(null).resume().visible();
        AppHost.waitFor(() -> !(AppHost.shown(activity) instanceof app.ui.StartFragment));
        // A fragment can be shown before its views hold text, so this second wait keeps the
        // printout from catching an empty container.
        AppHost.waitFor(() -> false == AppHost.texts(activity.findViewById(R.id.container)).isEmpty());
        System.out.println("== " + AppHost.shown(activity).getClass().getSimpleName() + ": "
                + AppHost.texts(activity.getWindow().getDecorView()));
        server.stop();
    }
}
