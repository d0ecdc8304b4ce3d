/*
 * Opens DemoNoticeScreen, wrapping the title screen, once per client run, but only after the title
 * screen has been shown for 8 consecutive client ticks.
 */
package net.landeno.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "landeno", value = Dist.CLIENT)
public final class DemoNoticeClientEvents {
    /**
     * Showing any other screen in between resets the count.
     */
    private static final int TITLE_SCREEN_SETTLE_TICKS = 8;
    private static boolean noticeShownThisSession;
    private static int uninterruptedTitleScreenTicks;

    private DemoNoticeClientEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (noticeShownThisSession) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof TitleScreen titleScreen) {
            uninterruptedTitleScreenTicks++;
            if (uninterruptedTitleScreenTicks < TITLE_SCREEN_SETTLE_TICKS) return;

            // The flag is set before the screen opens, so the notice is not shown again even if it
            // is closed at once.
            noticeShownThisSession = true;
            minecraft.setScreen(new DemoNoticeScreen(titleScreen));
        } else {
            uninterruptedTitleScreenTicks = 0;
        }
    }
}
