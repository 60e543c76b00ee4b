/*
 * Appends each transaction record as one JSON line to a per-day .jsonl file under a configurable
 * directory. The writer and the date it was opened for are kept together, and log reopens the
 * writer whenever the local date differs, so each day's records land in their own file. Changing
 * the directory closes the current writer, and the next log call opens a file there.
 */
package com.elrezo.economy.economy;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class TransactionLogger {
    private Path transactionsDir;
    private BufferedWriter writer;
    private String openDate;

    public void setTransactionsDir(Path transactionsDir) {
        close();
        this.transactionsDir = transactionsDir;
    }

    private static String todayFileDate() {
        return LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    }

    public synchronized void log(TransactionRecord record) throws IOException {
        // Logging is a silent no-op until a directory has been set.
        if (transactionsDir == null) return;
        String today = todayFileDate();
        if (writer == null || !today.equals(openDate)) {
            close();
            Files.createDirectories(transactionsDir);
            Path logFile = transactionsDir.resolve(today + ".jsonl");
            writer = Files.newBufferedWriter(logFile, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            openDate = today;
        }
        writer.write(record.toJsonObject() + "\n");
        // Flushing each line keeps written records on disk even if close is never called.
        writer.flush();
    }

    public synchronized void close() {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to close the transaction log: " + e.getMessage());
        }
        writer = null;
        openDate = null;
    }
}
