package lorvivik.ideappsolutions.com.ui;

import static org.junit.Assert.assertTrue;

import lorvivik.ideappsolutions.com.AppTest;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void guestStartShowsHome() {
        launch();
        waitUntil(() -> current() instanceof HomeFragment);
        System.out.println(screen(activity.getWindow().getDecorView()));
    }

    @Test
    public void signedInStartRestoresSession() {
        launchAs("luis@example.com");
        assertTrue(MainActivity.getUserData().name != null);
        System.out.println(screen(activity.getWindow().getDecorView()));
    }
}
