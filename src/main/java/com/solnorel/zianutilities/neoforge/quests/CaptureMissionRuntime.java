package com.solnorel.zianutilities.neoforge.quests;

import com.google.gson.Gson;
import com.solnorel.zianutilities.core.quests.CaptureMissionService;
import com.solnorel.zianutilities.core.quests.SharedCaptureProgress;
import com.solnorel.zianutilities.core.quests.SharedCaptureProgressStore;
import com.solnorel.zianutilities.core.storage.StorageFiles;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.functions.Function0;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class CaptureMissionRuntime {
    private static MinecraftServer server;
    private static CaptureMissionService service;

    private CaptureMissionRuntime() {
    }

    public static synchronized CaptureMissionService service(MinecraftServer current) {
        // A new server (another world) gets its own service over that world's folder.
        if (server != current) {
            service = new CaptureMissionService(new FileStore(current.getWorldPath(LevelResource.ROOT)
                    .resolve("data/zianutilities/shared_capture_v1")));
            server = current;
        }
        return service;
    }

    /**
     * One JSON file per player; archived progress is appended to archive.jsonl as one line each.
     */
    private static final class FileStore implements SharedCaptureProgressStore {
        private final Gson gson = new Gson();
        private final Map<UUID, Object> locks = new ConcurrentHashMap<>();
        private final Path directory;

        FileStore(Path directory) {
            this.directory = directory;
        }

        private Path file(UUID playerId) {
            return directory.resolve(playerId + ".json");
        }

        @Override
        public <T> T withPlayerLock(UUID playerId, Function0<? extends T> action) {
            synchronized (locks.computeIfAbsent(playerId, id -> new Object())) {
                return action.invoke();
            }
        }

        @Override
        public SharedCaptureProgress load(UUID playerId) {
            try {
                Path path = file(playerId);
                return StorageFiles.exists(path) ? gson.fromJson(StorageFiles.readString(path), SharedCaptureProgress.class) : null;
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        }

        @Override
        public void save(SharedCaptureProgress progress) {
            try {
                StorageFiles.createDirectories(directory);
                Path temporary = directory.resolve(progress.getPlayerId() + ".json.tmp");
                StorageFiles.writeString(temporary, gson.toJson(progress));
                StorageFiles.move(temporary, file(progress.getPlayerId()), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        }

        @Override
        public void archiveAndClear(SharedCaptureProgress progress) {
            try {
                StorageFiles.createDirectories(directory);
                StorageFiles.writeString(directory.resolve("archive.jsonl"), gson.toJson(progress) + "\n",
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                StorageFiles.deleteIfExists(file(progress.getPlayerId()));
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        }
    }
}
