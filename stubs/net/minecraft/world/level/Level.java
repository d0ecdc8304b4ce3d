// Stand-in for Minecraft's Level (net.minecraft.world.level): one dimension's blocks, block entities and entities,
// kept in chunks that load when first touched. setBlock runs the game's hooks and neighbour updates.
package net.minecraft.world.level;

import java.util.*;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    protected final Map<Long, LevelChunk> chunks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    // What was played and shown, for a run to read.
    public final List<PlayedSound> playedSounds = new ArrayList<>();
    public final List<ParticleOptions> addedParticles = new ArrayList<>();
    protected long gameTime, dayTime;
    protected boolean raining;
    private Holder<Biome> biome = Holder.direct(new Biome(-0.3F, true));
    private final GameRules fallbackRules = new GameRules();
    private BlockPos sharedSpawnPos = new BlockPos(0, 64, 0);

    public record PlayedSound(@Nullable Player except, SoundEvent sound, SoundSource source, double x, double y, double z, float volume, float pitch) {}
    public record ScheduledTick(BlockPos pos, Block block, long due) {}

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) { this.dimension = dimension; this.isClientSide = isClientSide; }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public RandomSource getRandom() { return random; }
    @Override public RegistryAccess registryAccess() { return RegistryAccess.BUILT_IN; }
    @Override @Nullable public MinecraftServer getServer() { return null; }
    public GameRules getGameRules() { MinecraftServer s = getServer(); return s != null ? s.getGameRules() : fallbackRules; }
    @Override public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public boolean isRaining() { return raining; }
    // Stand-in wiring: weather and biome for a run.
    public void setRaining(boolean r) { raining = r; }
    /**
     * Every position gets the one biome set by setBiome, whereas the game picks the biome by
     * position.
     */
    @Override public Holder<Biome> getBiome(BlockPos pos) { return biome; }
    public void setBiome(Holder<Biome> b) { biome = b; }
    public abstract List<? extends Player> players();
    public BlockPos getSharedSpawnPos() { return sharedSpawnPos; }
    /**
     * The angle is dropped here, while the game stores it with the spawn position.
     */
    public void setDefaultSpawnPos(BlockPos pos, float angle) { sharedSpawnPos = pos.immutable(); }

    // ---- chunks
    @Override public LevelChunk getChunk(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = chunks.get(key);
        boolean fresh = chunk == null;
        if (fresh) { chunk = new LevelChunk(this, new ChunkPos(x, z)); chunks.put(key, chunk); populateChunk(chunk); }
        if (!chunk.isLoaded()) {
            chunk.setLoaded(true);
            for (BlockEntity be : new ArrayList<>(chunk.getBlockEntities().values())) be.onLoad();
            onChunkLoaded(chunk);
            NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, fresh));
        }
        return chunk;
    }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    @Override public boolean hasChunk(int x, int z) { LevelChunk c = chunks.get(ChunkPos.asLong(x, z)); return c != null && c.isLoaded(); }
    public boolean isLoaded(BlockPos pos) { return hasChunkAt(pos); }
    @Nullable public LevelChunk getChunkIfLoaded(int x, int z) { return hasChunk(x, z) ? chunks.get(ChunkPos.asLong(x, z)) : null; }
    public Collection<LevelChunk> loadedChunks() { return chunks.values().stream().filter(LevelChunk::isLoaded).toList(); }
    // Called once when a chunk object is first made (a server level fills it from its save).
    protected void populateChunk(LevelChunk chunk) {}
    protected void onChunkLoaded(LevelChunk chunk) {}
    // Stand-in wiring: unloads a chunk (its data stays); the next touch loads it again and fires ChunkEvent.Load.
    public void unloadChunk(int x, int z) {
        LevelChunk c = chunks.get(ChunkPos.asLong(x, z));
        if (c == null || !c.isLoaded()) return;
        for (BlockEntity be : c.getBlockEntities().values()) be.onChunkUnloaded();
        c.setLoaded(false);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(c));
    }

    // ---- blocks
    @Override public BlockState getBlockState(BlockPos pos) {
        // Gives plain air outside the build height, where the game gives void air.
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        return getChunkAt(pos).getBlockState(pos);
    }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getChunkAt(pos).setBlockState(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (old == null) return false;
        BlockState now = getBlockState(pos);
        if (now == state) {
            if ((flags & Block.UPDATE_CLIENTS) != 0 && (!isClientSide || (flags & Block.UPDATE_INVISIBLE) == 0)) sendBlockUpdated(pos, old, state, flags);
            if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
                blockUpdated(pos, old.getBlock());
                if (!isClientSide && state.hasAnalogOutputSignal()) updateNeighbourForOutputSignal(pos, state.getBlock());
            }
            // Only direct neighbour shapes update here; the game also runs indirect shape updates
            // for the old and new states.
            if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0)
                state.updateNeighbourShapes(this, pos, flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS), recursionLeft - 1);
        }
        return true;
    }
    /**
     * Always sets air, while the game puts the fluid at that position in the block's place.
     */
    @Override public boolean removeBlock(BlockPos pos, boolean isMoving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0)); }
    @Override public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        // dropBlock and entity are ignored: nothing drops, no break effect is sent, and air is set
        // even where the game would leave the fluid.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL, recursionLeft);
    }
    // Block sync point: a server level hands the change to the client copy.
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
    @Override public void blockUpdated(BlockPos pos, Block block) { updateNeighborsAt(pos, block); }
    public void updateNeighborsAt(BlockPos pos, Block block) { for (Direction d : Direction.values()) neighborChanged(pos.relative(d), block, pos); }
    public void neighborChanged(BlockPos pos, Block block, BlockPos fromPos) { if (!isClientSide) getBlockState(pos).handleNeighborChanged(this, pos, block, fromPos, false); }
    // In the game only comparators read this; there are none here.
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {}
    public void blockEntityChanged(BlockPos pos) { if (hasChunkAt(pos)) getChunkAt(pos).setUnsaved(true); }
    // As in the game, one pending tick per position and block: a second request while one waits is ignored.
    @Override public void scheduleTick(BlockPos pos, Block block, int delay) { if (!hasScheduledTick(pos, block)) scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay)); }
    public boolean hasScheduledTick(BlockPos pos, Block block) { return scheduledTicks.stream().anyMatch(t -> t.pos().equals(pos) && t.block() == block); }

    @Override @Nullable public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        BlockEntity be = getChunkAt(pos).getBlockEntity(pos);
        return be == null || be.isRemoved() ? null : be;
    }
    public void setBlockEntity(BlockEntity be) { if (!isOutsideBuildHeight(be.getBlockPos())) getChunkAt(be.getBlockPos()).setBlockEntity(be); }
    public void removeBlockEntity(BlockPos pos) { if (!isOutsideBuildHeight(pos)) getChunkAt(pos).removeBlockEntity(pos.immutable()); }
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext ctx) {
        VoxelShape shape = state.getCollisionShape(this, pos, ctx);
        if (shape.isEmpty()) return true;
        for (AABB box : shape.move(pos.getX(), pos.getY(), pos.getZ()).toAabbs())
            for (Entity e : getEntities((Entity) null, box, e -> e.blocksBuilding && e != ctx.getEntity())) return false;
        return true;
    }

    // ---- entities
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.contains(entity)) return false;
        entities.add(entity);
        entity.onAddedToLevel();
        return true;
    }
    @Nullable public Entity getEntity(int id) { for (Entity e : entities) if (e.getId() == id && !e.isRemoved()) return e; return null; }
    @Nullable public Entity getEntity(UUID id) {
        for (Entity e : entities) if (e.getUUID().equals(id) && !e.isRemoved()) return e;
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }
    // Every entity of this level, players included.
    public List<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (!e.isRemoved()) out.add(e);
        for (Player p : players()) if (!p.isRemoved() && !out.contains(p)) out.add(p);
        return out;
    }
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }
    public List<Entity> getEntities(@Nullable Entity except, AABB box) { return getEntities(except, box, e -> true); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }

    // ---- sounds and particles (kept for a run to read)
    @Override public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }
    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Past 4096 entries the oldest sound is dropped, so at most 4097 are kept.
        if (playedSounds.size() > 4096) playedSounds.remove(0);
        playedSounds.add(new PlayedSound(except, sound, source, x, y, z, volume, pitch));
    }
    public void playSound(@Nullable Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) { playSound(except, x, y, z, sound.value(), source, volume, pitch); }
    /**
     * Keeps only the options, not position or speed; once 4096 are held, new particles are dropped
     * rather than old ones, unlike sounds.
     */
    public void addParticle(ParticleOptions p, double x, double y, double z, double dx, double dy, double dz) { if (addedParticles.size() < 4096) addedParticles.add(p); }

    // ---- queries
    @Override public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        // Scans the column downward and loads each chunk it reads, while the game reads a stored
        // heightmap and gives the minimum height for a chunk that is not loaded.
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            BlockPos p = new BlockPos(pos.getX(), y, pos.getZ());
            if (type.isOpaque().test(getBlockState(p))) return p.above();
        }
        return new BlockPos(pos.getX(), getMinBuildHeight(), pos.getZ());
    }

    // Walks the blocks along the ray (grid traversal) and returns the nearest hit on their shapes.
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        if (from.equals(to)) return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx, tdy = sy == 0 ? Double.MAX_VALUE : sy / dy, tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = tdx * (sx > 0 ? 1 - (from.x - x) : from.x - x), ty = tdy * (sy > 0 ? 1 - (from.y - y) : from.y - y), tz = tdz * (sz > 0 ? 1 - (from.z - z) : from.z - z);
        for (int guard = 0; guard < 10000; guard++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipBlock(ctx, pos, from, to);
            if (hit != null) return hit;
            if (tx > 1 && ty > 1 && tz > 1) break;
            if (tx < ty && tx < tz) { x += sx; tx += tdx; } else if (ty < tz) { y += sy; ty += tdy; } else { z += sz; tz += tdz; }
        }
        return BlockHitResult.miss(to, Direction.getNearest(from.x - to.x, from.y - to.y, from.z - to.z), BlockPos.containing(to));
    }
    @Nullable private BlockHitResult clipBlock(ClipContext ctx, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        // Only block shapes are tested; fluids, which the game's clip checks by the context's
        // fluid mode, never stop the ray here.
        VoxelShape shape = ctx.getBlockShape(state, this, pos);
        BlockHitResult best = null; double bestD = Double.MAX_VALUE;
        for (AABB box : shape.move(pos.getX(), pos.getY(), pos.getZ()).toAabbs()) {
            if (box.contains(from)) return new BlockHitResult(from, Direction.getNearest(from.x - to.x, from.y - to.y, from.z - to.z), pos, true);
            Optional<Vec3> p = box.clip(from, to);
            if (p.isEmpty()) continue;
            double d = p.get().distanceToSqr(from);
            if (d < bestD) { bestD = d; best = new BlockHitResult(p.get(), faceOf(box, p.get()), pos, false); }
        }
        return best;
    }
    private static Direction faceOf(AABB b, Vec3 p) {
        double e = 1.0E-7;
        if (Math.abs(p.x - b.minX) < e) return Direction.WEST;
        if (Math.abs(p.x - b.maxX) < e) return Direction.EAST;
        if (Math.abs(p.y - b.minY) < e) return Direction.DOWN;
        if (Math.abs(p.y - b.maxY) < e) return Direction.UP;
        if (Math.abs(p.z - b.minZ) < e) return Direction.NORTH;
        return Direction.SOUTH;
    }

    // ---- ticking (called by the server each tick; a client level may call it too)
    public void tickBlockEntities() {
        for (LevelChunk chunk : new ArrayList<>(chunks.values())) {
            if (!chunk.isLoaded()) continue;
            for (BlockEntity be : new ArrayList<>(chunk.getBlockEntities().values())) tickBlockEntity(be);
        }
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void tickBlockEntity(BlockEntity be) {
        if (be.isRemoved() || be.getLevel() != this) return;
        BlockState state = getBlockState(be.getBlockPos());
        if (!be.getType().isValid(state)) return;
        BlockEntityTicker ticker = state.getTicker(this, be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
    }
    public void tickEntities() {
        for (Entity e : new ArrayList<>(entities)) {
            if (e.isRemoved()) continue;
            if (e.isPassenger()) continue; // ridden ones tick with their vehicle
            tickEntity(e);
        }
        entities.removeIf(Entity::isRemoved);
    }
    protected void tickEntity(Entity e) {
        e.setOldPosAndRot();
        e.tickCount++;
        e.tick();
        for (Entity p : new ArrayList<>(e.getPassengers())) {
            // A passenger that left its vehicle is only skipped, while the game makes it stop
            // riding.
            if (p.isRemoved() || p.getVehicle() != e) continue;
            if (p instanceof Player) { e.positionRider(p); continue; } // players tick with the server's player list
            p.setOldPosAndRot();
            p.tickCount++;
            p.rideTick();
            // Passengers of a passenger are positioned but never ticked, whereas the game ticks
            // the whole stack by recursion.
            for (Entity pp : new ArrayList<>(p.getPassengers())) p.positionRider(pp);
        }
    }
    protected void runScheduledTicks() {
        List<ScheduledTick> due = new ArrayList<>();
        scheduledTicks.removeIf(t -> { if (t.due() <= gameTime) { due.add(t); return true; } return false; });
        for (ScheduledTick t : due) {
            BlockState s = getBlockState(t.pos());
            if (s.is(t.block()) && this instanceof net.minecraft.server.level.ServerLevel sl) s.tick(sl, t.pos(), random);
        }
    }
    /**
     * Day time always advances here, while the game holds it when the daylight cycle rule is off.
     */
    public void advanceTime() { gameTime++; dayTime++; }
}
