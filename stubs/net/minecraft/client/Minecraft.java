// Stand-in for Minecraft's Minecraft (net.minecraft.client): the one local client. Besides the game's members it has
// stand-in wiring for a run: joinServer/leaveServer, tick(), renderFrame(partialTick) and key/mouse input.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.LocalClient;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static final int NO_OVERLAY = 10 << 16;
    private static final int BLOCK_UPDATE_FLAGS = Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE;
    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer = new LevelRenderer();
    /**
     * The window is fixed at 1920 by 1080 here, while the game sizes it from the real display.
     */
    private final Window window = new Window(1920, 1080);
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ModelManager modelManager = new ModelManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final Map<ResourceLocation, Function<ResourceLocation, TextureAtlasSprite>> atlases = new HashMap<>();
    private final Map<Integer, Entity> entityCopies = new HashMap<>();
    private final LocalClient link = new Link();
    private PlayerRenderer playerRenderer;

    @Nullable public ClientLevel level;
    @Nullable public LocalPlayer player;
    @Nullable public MultiPlayerGameMode gameMode;
    @Nullable public Screen screen;
    @Nullable public HitResult hitResult;
    @Nullable private MinecraftServer server;
    @Nullable private ServerPlayer serverPlayer;
    private int tickCount, renderTick, rightClickDelay;
    private double mouseX, mouseY;
    private int heldMouseButton = -1;
    /** Stand-in: the GUI drawn by the last renderFrame (HUD and screen), for a run to read. */
    @Nullable public GuiGraphics lastGui;

    public Minecraft() {
        net.minecraft.server.Bootstrap.bootStrap();
        instance = this;
        gameRenderer = new GameRenderer(this);
        setScreen(new TitleScreen());
    }

    public static Minecraft getInstance() { return instance; }

    public Window getWindow() { return window; }
    public SoundManager getSoundManager() { return soundManager; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public ModelManager getModelManager() { return modelManager; }
    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }

    /** Every sprite spans its whole atlas (there are no textures here). */
    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        return atlases.computeIfAbsent(atlas, a -> {
            Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();
            return name -> sprites.computeIfAbsent(name, n -> new TextureAtlasSprite(a, n, 0, 1, 0, 1));
        });
    }

    /**
     * Unlike the game, no death screen takes the place of null for a dead player, and no NeoForge
     * screen opening or closing events are posted.
     */
    public void setScreen(@Nullable Screen newScreen) {
        if (newScreen == null && level == null) newScreen = new TitleScreen();
        Screen old = screen;
        if (old == newScreen) return;
        screen = newScreen;
        if (old != null) old.removed();
        if (newScreen != null) {
            newScreen.added();
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    // ---- joining and leaving (stand-in wiring)

    /** The client joins the integrated server as this ServerPlayer: builds the client level and player, becomes the
     *  server's local client, and places the player on the server (PlayerLoggedInEvent then reaches this client). */
    public void joinServer(MinecraftServer server, ServerPlayer serverPlayer) {
        if (this.server != null) leaveServer();
        this.server = server;
        this.serverPlayer = serverPlayer;
        level = new ClientLevel(this, serverPlayer.level().dimension());
        player = new LocalPlayer(this, level, serverPlayer.getGameProfile(), serverPlayer);
        player.setId(serverPlayer.getId());
        level.addEntity(player);
        gameMode = new MultiPlayerGameMode(this, serverPlayer);
        options.serverRenderDistance = server.getPlayerList().getViewDistance();
        serverPlayer.setLocalClient(true);
        server.localClient = link;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(gameMode, player));
        setScreen(new ReceivingLevelScreen(() -> level != null));
        if (!server.getPlayerList().getPlayers().contains(serverPlayer)) server.getPlayerList().placeNewPlayer(serverPlayer);
        syncFromServer();
    }

    /** The client disconnects: LoggingOut fires, the server forgets this client and the title screen shows. */
    public void leaveServer() {
        if (server == null) return;
        if (gameMode != null && player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(gameMode, player));
        if (server.localClient == link) server.localClient = null;
        if (serverPlayer != null) serverPlayer.setLocalClient(false);
        soundManager.stop();
        server = null;
        serverPlayer = null;
        level = null;
        player = null;
        gameMode = null;
        hitResult = null;
        entityCopies.clear();
        setScreen(null);
    }

    private final class Link implements LocalClient {
        @Override public Player player() { return player; }
        @Override public Level level() { return level; }

        @Override
        public void blockChanged(BlockPos pos, BlockState state, @Nullable CompoundTag tag) {
            if (level == null) return;
            if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) copyChunk(pos.getX() >> 4, pos.getZ() >> 4);
            level.setBlock(pos, state, BLOCK_UPDATE_FLAGS);
            BlockEntity be = level.getBlockEntity(pos);
            if (be != null && tag != null) be.handleUpdateTag(tag, level.registryAccess());
        }

        @Override
        public void openScreen(MenuType<?> type, AbstractContainerMenu clientMenu, Component title) {
            if (player == null) return;
            player.containerMenu = clientMenu;
            Screen menuScreen = MenuScreens.create(type, clientMenu, player.getInventory(), title);
            if (menuScreen != null) setScreen(menuScreen);
        }

        @Override
        public void closeScreen() { if (player != null) player.clientSideCloseContainer(); }
    }

    // ---- keeping the client level in step (what the game's packets do)

    private ServerLevel serverLevel() { return serverPlayer.serverLevel(); }

    /** Copies one server chunk (blocks, then block entities through their update tags) into the client level. */
    private void copyChunk(int x, int z) {
        ServerLevel from = serverLevel();
        if (!from.hasChunk(x, z)) return;
        LevelChunk source = from.getChunk(x, z);
        level.receiveChunk(x, z);
        for (Map.Entry<BlockPos, BlockState> e : new ArrayList<>(source.getStoredStates().entrySet())) {
            level.setBlock(e.getKey(), e.getValue(), BLOCK_UPDATE_FLAGS);
        }
        for (BlockEntity be : new ArrayList<>(source.getBlockEntities().values())) {
            BlockEntity copy = level.getBlockEntity(be.getBlockPos());
            if (copy != null) copy.handleUpdateTag(be.getUpdateTag(from.registryAccess()), level.registryAccess());
        }
    }

    /** Loaded chunks, game time, entities (copies made by their type, with position, rotation, synced data and
     *  riding), and the local player's own state and inventory follow the server. */
    private void syncFromServer() {
        // Called on every client tick, this copies server state wholesale, whereas the game's
        // client only changes as individual packets arrive.
        if (serverPlayer == null || player == null) return;
        ServerLevel from = serverLevel();
        if (level.dimension() != from.dimension()) {
            for (Entity copy : entityCopies.values()) level.removeEntity(copy, Entity.RemovalReason.CHANGED_DIMENSION);
            entityCopies.clear();
            player.stopRiding();
            level.players().remove(player);
            level = new ClientLevel(this, from.dimension());
            level.addEntity(player);
        }
        level.setGameTime(from.getGameTime(), from.getDayTime());
        Set<Long> loaded = new HashSet<>();
        for (LevelChunk chunk : from.loadedChunks()) {
            ChunkPos p = chunk.getPos();
            loaded.add(ChunkPos.asLong(p.x, p.z));
            if (!level.hasChunk(p.x, p.z)) copyChunk(p.x, p.z);
        }
        for (LevelChunk chunk : level.loadedChunks()) {
            if (!loaded.contains(ChunkPos.asLong(chunk.getPos().x, chunk.getPos().z))) level.dropChunk(chunk.getPos().x, chunk.getPos().z);
        }

        Set<Integer> seen = new HashSet<>();
        List<Entity> sources = from.getAllEntities();
        for (Entity e : sources) {
            seen.add(e.getId());
            Entity copy = e == serverPlayer ? player : entityCopies.get(e.getId());
            if (copy == null) {
                // An entity whose type cannot create a client copy is skipped and never appears on
                // this client; the game spawns copies from spawn packets.
                copy = e instanceof ServerPlayer other ? new RemotePlayer(level, other.getGameProfile()) : e.getType().create(level);
                if (copy == null) continue;
                copy.setId(e.getId());
                copy.setUUID(e.getUUID());
                level.addEntity(copy);
                entityCopies.put(e.getId(), copy);
            }
            copyState(e, copy);
        }
        entityCopies.values().removeIf(copy -> {
            if (seen.contains(copy.getId())) return false;
            level.removeEntity(copy, Entity.RemovalReason.DISCARDED);
            return true;
        });
        for (Entity e : sources) {
            Entity copy = e == serverPlayer ? player : entityCopies.get(e.getId());
            if (copy == null) continue;
            Entity vehicle = e.getVehicle() == null ? null : e.getVehicle() == serverPlayer ? player : entityCopies.get(e.getVehicle().getId());
            if (copy.getVehicle() != vehicle) {
                copy.stopRiding();
                if (vehicle != null) copy.startRiding(vehicle, true);
            }
        }

        player.setGameMode(serverPlayer.getGameType());
        for (int i = 0; i < serverPlayer.getInventory().getContainerSize(); i++) {
            player.getInventory().setItem(i, serverPlayer.getInventory().getItem(i).copy());
        }
        player.getInventory().selected = serverPlayer.getInventory().selected;
    }

    private static void copyState(Entity from, Entity to) {
        to.setPos(from.getX(), from.getY(), from.getZ());
        to.xo = from.xo; to.yo = from.yo; to.zo = from.zo;
        to.xOld = from.xOld; to.yOld = from.yOld; to.zOld = from.zOld;
        to.setYRot(from.getYRot());
        to.setXRot(from.getXRot());
        to.yRotO = from.yRotO;
        to.xRotO = from.xRotO;
        to.setDeltaMovement(from.getDeltaMovement());
        to.setShiftKeyDown(from.isShiftKeyDown());
        if (from instanceof LivingEntity a && to instanceof LivingEntity b) {
            b.yBodyRot = a.yBodyRot; b.yBodyRotO = a.yBodyRotO; b.yHeadRot = a.yHeadRot; b.yHeadRotO = a.yHeadRotO;
        }
        from.getEntityData().copyTo(to.getEntityData());
    }

    // ---- ticking (stand-in wiring: a run calls tick() once per client tick)

    /** One client tick: ClientTickEvent.Pre, the server's state, picking, the screen, key bindings, the level and
     *  the player (movement input), the sound manager, ClientTickEvent.Post. */
    public void tick() {
        tickCount++;
        if (rightClickDelay > 0) rightClickDelay--;
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        syncFromServer();
        pick();
        if (screen != null) screen.tick();
        if (screen == null && player != null) handleKeybinds();
        if (level != null) {
            level.tick();
            if (player != null && !player.isRemoved()) {
                player.tickCount++;
                player.tick();
            }
        }
        soundManager.tick(false);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Sets hitResult to the nearest block or pickable entity in reach along the player's view. */
    public void pick() {
        if (player == null || level == null) { hitResult = null; return; }
        Vec3 eye = player.getEyePosition();
        Vec3 view = player.getViewVector(1.0F);
        double reach = player.blockInteractionRange();
        Vec3 end = eye.add(view.scale(reach));
        HitResult best = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        double bestDist = best.getType() == HitResult.Type.MISS ? Double.MAX_VALUE : best.getLocation().distanceToSqr(eye);
        Vec3 entityEnd = eye.add(view.scale(player.entityInteractionRange()));
        for (Entity e : level.getAllEntities()) {
            if (e == player || !e.isPickable() || root(e) == root(player)) continue;
            AABB box = e.getBoundingBox().inflate(e.getPickRadius());
            var at = box.contains(eye) ? java.util.Optional.of(eye) : box.clip(eye, entityEnd);
            if (at.isPresent() && at.get().distanceToSqr(eye) < bestDist) {
                bestDist = at.get().distanceToSqr(eye);
                best = new EntityHitResult(e, at.get());
            }
        }
        hitResult = best;
    }

    private static Entity root(Entity e) {
        while (e.getVehicle() != null) e = e.getVehicle();
        return e;
    }

    private void handleKeybinds() {
        while (options.keyAttack.consumeClick()) startAttack();
        while (options.keyUse.consumeClick()) startUseItem();
        if (options.keyUse.isDown() && rightClickDelay == 0) startUseItem();
        while (options.keyPickItem.consumeClick()) pickBlock();
    }

    /** Middle click in creative: the looked-at block's clone stack goes to the selected hotbar slot (on the server too). */
    public void pickBlock() {
        if (player == null || !player.isCreative() || !(hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return;
        BlockState state = level.getBlockState(hit.getBlockPos());
        net.minecraft.world.item.ItemStack stack = state.getBlock().getCloneItemStack(level, hit.getBlockPos(), state);
        // This overwrites the selected slot on the server player directly, whereas the game first
        // switches to a hotbar slot that already holds the item.
        if (!stack.isEmpty()) serverPlayer.getInventory().setItem(serverPlayer.getInventory().selected, stack);
    }

    /** Left click: InteractionKeyMappingTriggered (attack), then breaking the block looked at. */
    public void startAttack() {
        if (player == null || gameMode == null) return;
        InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(
                new InputEvent.InteractionKeyMappingTriggered(0, options.keyAttack, InteractionHand.MAIN_HAND));
        if (event.isCanceled()) {
            if (event.shouldSwingHand()) player.swing(InteractionHand.MAIN_HAND);
            return;
        }
        // An entity that is looked at is never attacked here, and the block breaks at once on the
        // click, while the game starts a destroy that outside creative progresses as the key stays
        // held.
        if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) gameMode.destroyBlock(hit.getBlockPos());
        player.swing(InteractionHand.MAIN_HAND);
    }

    /** Right click, as the game does it: for each hand, InteractionKeyMappingTriggered (use; cancelling ends it), then
     *  the entity or block looked at, then the item in the air. */
    public void startUseItem() {
        if (player == null || gameMode == null) return;
        rightClickDelay = 4;
        for (InteractionHand hand : InteractionHand.values()) {
            InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(
                    new InputEvent.InteractionKeyMappingTriggered(1, options.keyUse, hand));
            if (event.isCanceled()) {
                if (event.shouldSwingHand()) player.swing(hand);
                return;
            }
            if (hitResult instanceof EntityHitResult hit) {
                // Only interact is tried, whereas the game first tries interactAt at the hit point
                // and falls back to interact when that does not consume the action.
                InteractionResult r = gameMode.interact(player, hit.getEntity(), hand);
                if (r.consumesAction()) {
                    if (r.shouldSwing()) player.swing(hand);
                    return;
                }
            } else if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
                InteractionResult r = gameMode.useItemOn(player, hand, hit);
                if (r.consumesAction()) {
                    if (r.shouldSwing() && event.shouldSwingHand()) player.swing(hand);
                    return;
                }
                if (r == InteractionResult.FAIL) return;
            }
            if (!player.getItemInHand(hand).isEmpty()) {
                InteractionResult r = gameMode.useItem(player, hand);
                if (r.consumesAction()) {
                    if (r.shouldSwing()) player.swing(hand);
                    return;
                }
            }
        }
    }

    // ---- input (stand-in wiring: GLFW key codes and actions)

    /** A key event: the held-key state, then the open screen or the key mappings, then InputEvent.Key. */
    public void keyPress(int key, int action) {
        window.setKeyDown(key, action != GLFW.GLFW_RELEASE);
        int mods = (Screen.hasShiftDown() ? GLFW.GLFW_MOD_SHIFT : 0) | (Screen.hasControlDown() ? GLFW.GLFW_MOD_CONTROL : 0)
                | (Screen.hasAltDown() ? GLFW.GLFW_MOD_ALT : 0);
        if (screen != null) {
            // The scan code passed is always 0 here, so a mapping bound by scan code only matches
            // scan code 0.
            if (action != GLFW.GLFW_RELEASE) screen.keyPressed(key, 0, mods);
            else screen.keyReleased(key, 0, mods);
        } else {
            for (KeyMapping mapping : options.keyMappings) {
                if (!mapping.matches(key, 0)) continue;
                mapping.setDown(action != GLFW.GLFW_RELEASE);
                if (action == GLFW.GLFW_PRESS) mapping.click();
            }
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key, 0, action, mods));
    }

    public void pressKey(int key) { keyPress(key, GLFW.GLFW_PRESS); }
    public void releaseKey(int key) { keyPress(key, GLFW.GLFW_RELEASE); }
    public void typeKey(int key) { pressKey(key); releaseKey(key); }

    /** Moves the mouse (GUI coordinates); with a button held over a screen this drags. */
    public void mouseMove(double x, double y) {
        double dx = x - mouseX, dy = y - mouseY;
        mouseX = x;
        mouseY = y;
        if (screen != null && heldMouseButton >= 0) screen.mouseDragged(x, y, heldMouseButton, dx, dy);
    }

    /** A mouse button event: InputEvent.MouseButton.Pre (cancellable), the screen or the key mappings, then Post. */
    public void mouseButton(int button, int action) {
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action, 0)).isCanceled()) return;
        // Only one held button is tracked, pressing another replaces it, and the modifier bits
        // sent to the events are always 0.
        heldMouseButton = action == GLFW.GLFW_PRESS ? button : -1;
        if (screen != null) {
            if (action == GLFW.GLFW_PRESS) screen.mouseClicked(mouseX, mouseY, button);
            else screen.mouseReleased(mouseX, mouseY, button);
        } else {
            for (KeyMapping mapping : options.keyMappings) {
                if (!mapping.matchesMouse(button)) continue;
                mapping.setDown(action == GLFW.GLFW_PRESS);
                if (action == GLFW.GLFW_PRESS) mapping.click();
            }
        }
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, action, 0));
    }

    /** Moves to (x, y) and clicks there (press and release). */
    public void click(double x, double y, int button) {
        mouseMove(x, y);
        mouseButton(button, GLFW.GLFW_PRESS);
        mouseButton(button, GLFW.GLFW_RELEASE);
    }

    public void mouseScroll(double scrollX, double scrollY) {
        // With no screen open nothing happens here and no scroll event is posted, while the game
        // scrolls the hotbar selection.
        if (screen != null) screen.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    // ---- drawing (stand-in wiring: a run calls renderFrame to draw one frame)

    /** One frame: RenderFrameEvent.Pre; the level from the player's eyes (entities and players, block entity
     *  renderers near the camera, RenderLevelStageEvent for each stage); the HUD (RenderGuiEvent) and the screen;
     *  RenderFrameEvent.Post. What was drawn stays in renderBuffers().bufferSource() and lastGui until the next frame. */
    public void renderFrame(float partialTick) {
        renderTick++;
        MultiBufferSource.BufferSource buffers = renderBuffers.bufferSource();
        buffers.reset();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(partialTick));
        if (level != null && player != null) renderLevel(partialTick, buffers);
        GuiGraphics gui = new GuiGraphics(this);
        // None of the game's own HUD layers is drawn between Pre and Post here; the GUI holds only
        // what event handlers and the screen draw.
        if (level != null && player != null && !NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(gui, partialTick)).isCanceled()) {
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(gui, partialTick));
        }
        if (screen != null) screen.render(gui, (int) mouseX, (int) mouseY, partialTick);
        lastGui = gui;
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(partialTick));
    }

    private void renderLevel(float partialTick, MultiBufferSource.BufferSource buffers) {
        Camera camera = gameRenderer.getMainCamera();
        camera.setup(player, partialTick);
        Vec3 cam = camera.getPosition();
        Matrix4f projection = gameRenderer.getProjectionMatrix(gameRenderer.fov);
        Matrix4f modelView = camera.viewRotation();
        Frustum frustum = new Frustum(modelView, projection);
        frustum.prepare(cam.x, cam.y, cam.z);
        PoseStack poseStack = new PoseStack();
        double range = gameRenderer.getRenderDistance();
        BlockEntityRendererProvider.Context beContext = new BlockEntityRendererProvider.Context(blockRenderer, font);
        EntityRendererProvider.Context entityContext = new EntityRendererProvider.Context(blockRenderer, font);
        // No terrain is drawn here; a frame contains only entities, block entities and whatever
        // RenderLevelStageEvent handlers add.
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.ORDER) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) renderEntities(partialTick, poseStack, buffers, frustum, cam, range, entityContext);
            if (stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) renderBlockEntities(partialTick, poseStack, buffers, frustum, cam, range, beContext);
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, levelRenderer, poseStack, modelView, projection, renderTick, partialTick, camera, frustum));
        }
        buffers.endBatch();
    }

    private void renderEntities(float partialTick, PoseStack poseStack, MultiBufferSource.BufferSource buffers, Frustum frustum,
            Vec3 cam, double range, EntityRendererProvider.Context context) {
        if (playerRenderer == null) playerRenderer = new PlayerRenderer(context);
        for (Entity e : level.entitiesForRendering()) {
            if (e.position().distanceToSqr(cam) > range * range) continue;
            if (e instanceof AbstractClientPlayer p) {
                // Players are drawn as in third-person view, the local player too.
                renderEntity(playerRenderer, p, partialTick, poseStack, buffers, frustum, cam);
            } else {
                EntityRenderer<Entity> renderer = EntityRenderers.get(e.getType(), context);
                if (renderer != null) renderEntity(renderer, e, partialTick, poseStack, buffers, frustum, cam);
            }
        }
        buffers.endBatch();
    }

    private static <T extends Entity> void renderEntity(EntityRenderer<T> renderer, T e, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, Frustum frustum, Vec3 cam) {
        if (!renderer.shouldRender(e, frustum, cam.x, cam.y, cam.z)) return;
        double x = e.xo + (e.getX() - e.xo) * partialTick, y = e.yo + (e.getY() - e.yo) * partialTick, z = e.zo + (e.getZ() - e.zo) * partialTick;
        poseStack.pushPose();
        poseStack.translate(x - cam.x, y - cam.y, z - cam.z);
        // The yaw passed is the current one, not blended with yRotO by partialTick as the game
        // does, and there are no shadows, hitboxes or fire overlay.
        renderer.render(e, e.getYRot(), partialTick, poseStack, buffers, LevelRenderer.getLightColor(e.level(), e.blockPosition()));
        poseStack.popPose();
    }

    private void renderBlockEntities(float partialTick, PoseStack poseStack, MultiBufferSource.BufferSource buffers, Frustum frustum,
            Vec3 cam, double range, BlockEntityRendererProvider.Context context) {
        int chunks = (int) Math.ceil(range / 16.0);
        int cx = (int) Math.floor(cam.x) >> 4, cz = (int) Math.floor(cam.z) >> 4;
        for (int x = cx - chunks; x <= cx + chunks; x++) {
            for (int z = cz - chunks; z <= cz + chunks; z++) {
                if (!level.hasChunk(x, z)) continue;
                for (BlockEntity be : new ArrayList<>(level.getChunk(x, z).getBlockEntities().values())) {
                    if (be.isRemoved()) continue;
                    BlockEntityRenderer<BlockEntity> renderer = BlockEntityRenderers.get(be.getType(), context);
                    if (renderer == null || !renderer.shouldRender(be, cam)) continue;
                    if (!renderer.shouldRenderOffScreen(be) && !frustum.isVisible(be.getRenderBoundingBox())) continue;
                    BlockPos pos = be.getBlockPos();
                    poseStack.pushPose();
                    poseStack.translate(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);
                    renderer.render(be, partialTick, poseStack, buffers, LevelRenderer.getLightColor(level, pos), NO_OVERLAY);
                    poseStack.popPose();
                }
            }
        }
        buffers.endBatch();
    }
}
