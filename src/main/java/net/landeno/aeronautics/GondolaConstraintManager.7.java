package net.landeno.aeronautics;

import com.mojang.logging.LogUtils;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelTicketInfo;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelTicketsSavedData;
import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelStorage;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;
import org.slf4j.Logger;

public final class GondolaConstraintManager {
	private static final Map<UUID, ActiveGondola> ACTIVE_GONDOLAS = new ConcurrentHashMap<>();
	private static final Set<UUID> PENDING_RESTORES = ConcurrentHashMap.newKeySet();
	private static final Set<UUID> REPORTED_STALE_POINTERS = ConcurrentHashMap.newKeySet();
	private static final Set<String> REPORTED_COLLIDING_HOLDING_LOADS = ConcurrentHashMap.newKeySet();
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final Set<UUID> LOST_BODIES = ConcurrentHashMap.newKeySet();
	private static final Map<ServerLevel, Long> RESTORE_NOT_BEFORE = new ConcurrentHashMap<>();
	private static final Map<ServerLevel, Boolean> EMERGENCY_RECOVERY_MODES = new ConcurrentHashMap<>();
	private static final Set<ServerLevel> ADOPT_REQUESTED = ConcurrentHashMap.newKeySet();

	public static boolean shouldSkipLandenoHoldingLoad(
			ServerSubLevelContainer container,
			HoldingSubLevel holdingSub
	) {
		if (container == null || holdingSub == null || holdingSub.data() == null) {
			return false;
		}

		UUID bodyId = holdingSub.data().uuid();
		if (bodyId == null) {
			return false;
		}
		if (isEmergencyGondolaRecoveryMode(container.getLevel()) && isLandenoHoldingSubLevel(holdingSub)) {
			LOGGER.info("[Landeno] Skipped old gondola physics body " + bodyId + " because this world is in emergency-repair mode.");
			return true;
		}

		GondolaSavedData.GondolaData data = GondolaSavedData.get(container.getLevel()).get(bodyId);
		if (data != null && data.preserveSableBody() && !LOST_BODIES.contains(bodyId)) {
			return false;
		}

		if (VirtualGondolaSavedData.get(container.getLevel()).checkpointEntries().containsKey(bodyId)) {
			return true;
		}
		if (ACTIVE_GONDOLAS.containsKey(bodyId)) {
			return false;
		}

		data = GondolaSavedData.get(container.getLevel()).get(bodyId);
		if (data != null && data.preserveSableBody()) {
			return false;
		}
		boolean landenoHolding = isLandenoHoldingSubLevel(holdingSub);
		if (!landenoHolding && data == null) {
			return false;
		}

		GondolaSavedData.GondolaData effectiveData = data != null ? data : readGondolaDataFromHoldingSubLevel(holdingSub);
		if (effectiveData != null) {
			if (data == null && hasOtherSavedOrActiveGondolaAtSameRoute(container.getLevel(), bodyId, effectiveData)) {
				// Another saved or active gondola already occupies this route slot; skip the duplicate.
				return true;
			}
			if (data == null) {
				rememberSavedGondolaData(container.getLevel(), bodyId, effectiveData);
			}
			queueSavedGondolaReplacement(container.getLevel(), bodyId, effectiveData, 40, 8);
		} else if (data != null) {
			GondolaSavedData.get(container.getLevel()).remove(bodyId);
		}

		REPORTED_STALE_POINTERS.remove(bodyId);
		markSableTicketsDirty(container.getLevel());
		String reportKey = bodyId + "@holding";
		if (REPORTED_COLLIDING_HOLDING_LOADS.add(reportKey)) {
			LOGGER.info("[Landeno] Skipped saved Landeno Sable gondola " + bodyId + " during chunk load so normal chunks can finish loading; Landeno will rebuild it as fresh physics after the world settles.");
		}
		return true;
	}

	private static GondolaSavedData.GondolaData flattenSavedGondolaForSafeRestore(
			ServerLevel level,
			UUID oldBodyId,
			GondolaSavedData.GondolaData data
	) {
		if (data == null || !data.preserveSableBody()) {
			return data;
		}

		GondolaSavedData saved = GondolaSavedData.get(level);
		saved.put(oldBodyId, data.firstWheel(), data.secondWheel(), data.side(), data.distance(), data.bodyPointX(), data.bodyPointY(), data.bodyPointZ(), null, false);
		return saved.get(oldBodyId);
	}

	private static GondolaSavedData.GondolaData readGondolaDataFromHoldingSubLevel(HoldingSubLevel holdingSub) {
		if (holdingSub == null || holdingSub.data() == null) {
			return null;
		}

		CompoundTag fullTag = holdingSub.data().fullTag();
		if (fullTag == null || !fullTag.contains("user_data")) {
			return null;
		}
		CompoundTag userData = fullTag.getCompound("user_data");
		if (!userData.getBoolean("LandenoGondola") || !userData.contains("FirstWheel") || !userData.contains("SecondWheel")) {
			return null;
		}

		return new GondolaSavedData.GondolaData(
				BlockPos.of(userData.getLong("FirstWheel")),
				BlockPos.of(userData.getLong("SecondWheel")),
				userData.getInt("Side"),
				userData.getDouble("Distance"),
				userData.getDouble("BodyPointX"),
				userData.getDouble("BodyPointY"),
				userData.getDouble("BodyPointZ"),
				holdingSub.pointer(),
				false
		);
	}

	private static void rememberSavedGondolaData(ServerLevel level, UUID bodyId, GondolaSavedData.GondolaData data) {
		GondolaSavedData saved = GondolaSavedData.get(level);
		saved.put(bodyId, data.firstWheel(), data.secondWheel(), data.side(), data.distance(), data.bodyPointX(), data.bodyPointY(), data.bodyPointZ(), data.holdingPointer(), data.preserveSableBody());
	}

	private static boolean hasOtherSavedOrActiveGondolaAtSameRoute(ServerLevel level, UUID exceptBodyId, GondolaSavedData.GondolaData replacementData) {
		for (Map.Entry<UUID, GondolaSavedData.GondolaData> entry : GondolaSavedData.get(level).entries().entrySet()) {
			if (entry.getKey().equals(exceptBodyId)) {
				continue;
			}
			if (isSameGondolaSlot(entry.getValue(), replacementData)) {
				return true;
			}
		}

		for (ActiveGondola active : ACTIVE_GONDOLAS.values()) {
			if (active.level != level) {
				continue;
			}
			if (active.firstWheel.equals(replacementData.firstWheel())
					&& active.secondWheel.equals(replacementData.secondWheel())
					&& active.side == replacementData.side()
					&& Math.abs(active.distance - replacementData.distance()) < 0.5D) {
				return true;
			}
		}

		return false;
	}

	private static boolean isSameGondolaSlot(
			GondolaSavedData.GondolaData first,
			GondolaSavedData.GondolaData second
	) {
		return first.firstWheel().equals(second.firstWheel())
				&& first.secondWheel().equals(second.secondWheel())
				&& first.side() == second.side()
				&& Math.abs(first.distance() - second.distance()) < 0.5D;
	}

	private static boolean isSameGondolaSlot(
			VirtualGondolaSavedData.VirtualGondolaData data,
			BlockPos firstWheel,
			BlockPos secondWheel,
			int side,
			double distance
	) {
		return data.firstWheel().equals(firstWheel)
				&& data.secondWheel().equals(secondWheel)
				&& data.side() == side
				&& Math.abs(data.distance() - distance) < 0.5D;
	}

	private static boolean isSameGondolaSlot(
			GondolaSavedData.GondolaData data,
			BlockPos firstWheel,
			BlockPos secondWheel,
			int side,
			double distance
	) {
		return data.firstWheel().equals(firstWheel)
				&& data.secondWheel().equals(secondWheel)
				&& data.side() == side
				&& Math.abs(data.distance() - distance) < 0.5D;
	}

	public static boolean shouldSkipCollidingSableHoldingLoad(
			ServerSubLevelContainer container,
			HoldingSubLevel holdingSub
	) {
		if (container == null || holdingSub == null || holdingSub.data() == null) {
			return false;
		}

		UUID bodyId = holdingSub.data().uuid();
		CompoundTag fullTag = holdingSub.data().fullTag();
		if (bodyId == null || fullTag == null || !fullTag.contains("plot")) {
			return false;
		}

		CompoundTag plotTag = fullTag.getCompound("plot");
		int plotX = plotTag.getInt("plot_x");
		int plotZ = plotTag.getInt("plot_z");
		SubLevel occupying = container.getSubLevel(plotX, plotZ);
		if (occupying == null) {
			return false;
		}

		String reportKey = bodyId + "@plot:" + plotX + "," + plotZ;
		if (REPORTED_COLLIDING_HOLDING_LOADS.add(reportKey)) {
			LOGGER.info(
					"[Landeno] Skipped duplicate Sable holding sub-level "
							+ bodyId
							+ " at plot "
							+ plotX
							+ ", "
							+ plotZ
							+ " because that plot is already occupied by "
							+ occupying.getUniqueId()
							+ "; this prevents Sable from blocking chunk loading with 'Plot already exists'."
			);
		}
		return true;
	}

	public static void onSableHoldingSubLevelLoaded(
			ServerSubLevelContainer container,
			HoldingSubLevel holdingSub
	) {
		if (container == null || holdingSub == null || holdingSub.data() == null) {
			return;
		}
		if (isEmergencyGondolaRecoveryMode(container.getLevel())) {
			return;
		}
		UUID bodyId = holdingSub.data().uuid();
		if (bodyId == null) {
			return;
		}
		ActiveGondola staleActive = ACTIVE_GONDOLAS.get(bodyId);
		if (staleActive != null) {
			staleActive.handle = null;
			ACTIVE_GONDOLAS.remove(bodyId, staleActive);
		}
		GondolaSavedData.GondolaData data = GondolaSavedData.get(container.getLevel()).get(bodyId);
		if (data == null || !data.preserveSableBody() || LOST_BODIES.contains(bodyId)) {
			return;
		}
		ServerSubLevel body = findLoadedSubLevel(container, holdingSub, bodyId);
		if (body != null && !body.isRemoved()) {
			LOGGER.info("[Landeno] Sable loaded gondola body " + bodyId + " from holding storage; adopting and holding it in place right away.");
			adoptAndHoldAtLoad(container.getLevel(), body, data);
		} else {
			ADOPT_REQUESTED.add(container.getLevel());
		}
	}

	private static ServerSubLevel findLoadedSubLevel(ServerSubLevelContainer container, HoldingSubLevel holdingSub, UUID bodyId) {
		CompoundTag fullTag = holdingSub.data().fullTag();
		if (fullTag != null && fullTag.contains("plot")) {
			CompoundTag plotTag = fullTag.getCompound("plot");
			SubLevel plotSubLevel = container.getSubLevel(plotTag.getInt("plot_x"), plotTag.getInt("plot_z"));
			if (plotSubLevel instanceof ServerSubLevel body && bodyId.equals(body.getUniqueId())) {
				return body;
			}
		}
		for (SubLevel sub : container.getAllSubLevels()) {
			if (sub instanceof ServerSubLevel body && bodyId.equals(body.getUniqueId())) {
				return body;
			}
		}
		return null;
	}

	public static void removeHoldingPointerFromStorage(SubLevelHoldingChunkMap holdingChunkMap, GlobalSavedSubLevelPointer pointer) {
		if (holdingChunkMap == null || pointer == null) {
			return;
		}

		try {
			SubLevelStorage storage = holdingChunkMap.getStorage();
			SubLevelHoldingChunk holdingChunk = storage.attemptLoadHoldingChunk(pointer.chunkPos());
			if (holdingChunk == null || !holdingChunk.getSubLevelPointers().remove(pointer.local())) {
				return;
			}

			if (holdingChunk.isEmpty()) {
				storage.attemptRemoveHoldingChunk(pointer.chunkPos());
			} else {
				storage.attemptSaveHoldingChunk(pointer.chunkPos(), holdingChunk);
			}
		} catch (Exception ex) {
			LOGGER.warn("[Landeno] Could not remove stale Sable holding pointer " + pointer + ": " + ex.getMessage());
		}
	}

	private static boolean isLandenoHoldingSubLevel(HoldingSubLevel holdingSub) {
		CompoundTag fullTag = holdingSub.data().fullTag();
		if (fullTag != null && fullTag.contains("user_data")) {
			CompoundTag userData = fullTag.getCompound("user_data");
			if (userData.getBoolean("LandenoGondola")) {
				return true;
			}
		}

		return false;
	}

	private static void markSableTicketsDirty(ServerLevel level) {
		try {
			SubLevelTicketsSavedData.getOrLoad(level).setDirty();
		} catch (Exception ignored) {
		}
	}

	private static boolean isEmergencyGondolaRecoveryMode(ServerLevel level) {
		if (level == null || level.getServer() == null) {
			return false;
		}
		return EMERGENCY_RECOVERY_MODES.computeIfAbsent(level, GondolaConstraintManager::readEmergencyGondolaRecoveryMarker);
	}

	private static boolean readEmergencyGondolaRecoveryMarker(ServerLevel level) {
		try {
			return Files.isRegularFile(level.getServer().getWorldPath(LevelResource.ROOT).resolve("landeno_gondola_repair.marker"));
		} catch (Exception ignored) {
			return false;
		}
	}

	private static boolean hasBrokenStoredPointer(
			ServerSubLevelContainer container,
			UUID bodyId,
			SubLevelTicketInfo ticketInfo
	) {
		GlobalSavedSubLevelPointer pointer = ticketInfo.getPointer();
		if (pointer == null) {
			return false;
		}
		try {
			if (container.getHoldingChunkMap() == null) {
				return false;
			}
			return !isStoredPointerForBody(container.getHoldingChunkMap().getStorage(), pointer, bodyId);
		} catch (Exception ex) {
			LOGGER.warn("[Landeno] Could not check Sable holding chunk pointer " + pointer + ": " + ex.getMessage());
			return false;
		}
	}

	public static void repairStaleSablePointersBeforeSave(ServerSubLevelContainer container) {
		if (container == null || container.getHoldingChunkMap() == null) {
			return;
		}

		SubLevelStorage storage = container.getHoldingChunkMap().getStorage();
		int repaired = 0;
		for (SubLevel subLevel : List.copyOf(container.getAllSubLevels())) {
			if (!(subLevel instanceof ServerSubLevel serverSubLevel)) {
				continue;
			}

			GlobalSavedSubLevelPointer pointer = serverSubLevel.getLastSerializationPointer();
			if (pointer == null) {
				continue;
			}

			if (!isStoredPointerForBody(storage, pointer, serverSubLevel.getUniqueId())) {
				serverSubLevel.setLastSerializationPointer(null);
				repaired++;
			}
		}

		if (repaired > 0) {
			LOGGER.info("[Landeno] Repaired " + repaired + " stale Sable sub-level save pointer(s) before saving.");
		}
	}

	private static boolean isStoredPointerForBody(SubLevelStorage storage, GlobalSavedSubLevelPointer pointer, UUID bodyId) {
		if (storage == null || pointer == null || bodyId == null) {
			return false;
		}

		SubLevelHoldingChunk chunk = storage.attemptLoadHoldingChunk(pointer.chunkPos());
		if (chunk == null || !chunk.getSubLevelPointers().contains(pointer.local())) {
			return false;
		}

		SubLevelData data = storage.attemptLoadSubLevel(pointer.chunkPos(), pointer.local());
		return data != null && bodyId.equals(data.uuid());
	}

	private static void restoreGondolas(ServerLevel level, int retriesLeft) {
		long notBefore = RESTORE_NOT_BEFORE.getOrDefault(level, Long.MIN_VALUE);
		if (level.getGameTime() < notBefore) {
			schedule(level, (int) Math.min(Integer.MAX_VALUE, notBefore - level.getGameTime()), () -> restoreGondolas(level, retriesLeft));
			return;
		}

		ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
		if (container == null) {
			if (retriesLeft > 0) {
				schedule(level, 40, () -> restoreGondolas(level, retriesLeft - 1));
			}
			return;
		}

		registerRemovalObserver(level, container);
		requestKnownStaticGondolaRestores(level);
		VirtualGondolaSavedData completeCabins = VirtualGondolaSavedData.get(level);
		for (Map.Entry<UUID, GondolaSavedData.GondolaData> entry : GondolaSavedData.get(level).entries().entrySet()) {
			if (ACTIVE_GONDOLAS.containsKey(entry.getKey())) {
				continue;
			}
			// Virtual cabins, checkpoints and preserved Sable bodies are restored elsewhere.
			if (completeCabins.entries().containsKey(entry.getKey()) || completeCabins.checkpointEntries().containsKey(entry.getKey())
					|| entry.getValue().preserveSableBody()) {
				continue;
			}

			queueSavedGondolaReplacement(level, entry.getKey(), entry.getValue(), 1, retriesLeft);
		}
	}

	private static void queueSavedGondolaReplacement(ServerLevel level, UUID oldBodyId, GondolaSavedData.GondolaData data, int delayTicks, int retriesLeft) {
		if (level == null || oldBodyId == null || data == null || !PENDING_RESTORES.add(oldBodyId)) {
			return;
		}
		schedule(level, Math.max(1, delayTicks), () -> {
			PENDING_RESTORES.remove(oldBodyId);
			restoreSavedGondolaAsFreshPhysics(level, oldBodyId, data, retriesLeft);
		});
	}
}
