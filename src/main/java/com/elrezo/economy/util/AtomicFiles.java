package com.elrezo.economy.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Writes through a temporary file beside the target that is then moved over it, so an
 * interrupted write leaves the old file in place instead of a truncated one.
 */
public final class AtomicFiles {
    private AtomicFiles() {}

    /** A new empty file in the target's folder, so the later move stays within one directory. */
    public static Path createTemp(Path target) throws IOException {
        Path absolute = target.toAbsolutePath();
        return Files.createTempFile(absolute.getParent(), absolute.getFileName() + ".", ".tmp");
    }

    /** Moves temp over target, atomically where the file system allows it. */
    public static void commit(Path temp, Path target) throws IOException {
        try {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Writes content as UTF-8; the caller creates the target's folder. */
    public static void writeString(Path target, String content) throws IOException {
        Path temp = createTemp(target);
        try {
            Files.writeString(temp, content, StandardCharsets.UTF_8);
            commit(temp, target);
        } finally {
            // After a failed write this removes the partial temp file; after a commit it is gone.
            Files.deleteIfExists(temp);
        }
    }
}
