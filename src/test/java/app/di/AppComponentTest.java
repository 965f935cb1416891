/*
 * Builds the DI component on the Robolectric application context. It checks that chatService() and
 * config() each hand out one shared instance, and that the chat service is wired with a Repository
 * cache and a non-null notifier and presenter.
 */
package app.di;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import repository.Repository;

@RunWith(RobolectricTestRunner.class)
public class AppComponentTest {

    @Test
    public void graphHandsOutOneChatServiceAndOneConfig() {
        Component component = AppComponent.builder().setContext(RuntimeEnvironment.getApplication()).build();

        ChatService service = component.chatService();
        // Getting the same object on two calls shows that the component keeps its ChatService
        // instead of building one per call.
        assertSame(service, component.chatService());
        assertTrue(service.cache instanceof Repository);
        assertNotNull(service.notifier);
        assertNotNull(service.presenter);

        assertTrue(component.config() instanceof persistence.Config);
        assertSame(component.config(), component.config());
    }
}
