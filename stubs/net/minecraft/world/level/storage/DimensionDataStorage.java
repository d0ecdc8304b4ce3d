// Stand-in for Minecraft's DimensionDataStorage (net.minecraft.world.level.storage): a level's saved data by name,
// read from <folder>/<name>.dat on first use and written back on save.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;
import org.slf4j.LoggerFactory;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) { this.dataFolder = dataFolder; this.registries = registries; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data != null) return data;
        T made = factory.constructor().get();
        set(name, made);
        return made;
    }
    @Nullable @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached == null && !cache.containsKey(name)) {
            Path file = getDataFile(name);
            if (Files.exists(file)) {
                try {
                    CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                    cached = factory.deserializer().apply(root.getCompound("data"), registries);
                } catch (IOException e) {
                    LoggerFactory.getLogger(DimensionDataStorage.class).error("Error loading saved data: {}", name, e);
                }
            }
            cache.put(name, cached);
        }
        return (T) cached;
    }
    public void set(String name, SavedData data) { cache.put(name, data); }
    public Path getDataFile(String name) { return dataFolder.resolve(name + ".dat"); }
    public void save() { cache.forEach((name, data) -> { if (data != null) data.save(getDataFile(name), registries); }); }
}
