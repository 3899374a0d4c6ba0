package com.solnorel.zianutilities.core.breeding;

import static org.junit.jupiter.api.Assertions.*;

import com.solnorel.zianutilities.core.breeding.BreedingJob.Payment;
import com.solnorel.zianutilities.core.breeding.BreedingJob.Status;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BreedingRulesTest {
    static final long H = 3_600_000;

    static BreedingJob job(long reduction, Status status) {
        return new BreedingJob(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), null, 0, 12 * H, 2 * H, reduction, 0, status, "", List.of());
    }

    @Test void readyAtSlotsAndQuotes() {
        assertEquals(9 * H, job(3 * H, Status.ACTIVE).readyAt());
        assertEquals(2 * H, job(11 * H, Status.ACTIVE).readyAt());
        assertTrue(job(0, Status.UNCERTAIN).occupiesSlot());
        assertFalse(job(0, Status.DELIVERED).occupiesSlot() || job(0, Status.CANCELLED).occupiesSlot());
        assertEquals(2 * H, BreedingRules.quote(0, 12 * H, 2 * H, 0, H, H, 2).reductionMillis());
        // Useful time ends at the minimum (here 10h) or at now when later; the last unit may be partial.
        assertEquals(10 * H, BreedingRules.quote(0, 12 * H, 2 * H, 0, H, 3 * H, 4).reductionMillis());
        assertEquals(5 * H, BreedingRules.quote(0, 12 * H, 2 * H, 0, 7 * H, 3 * H, 2).reductionMillis());
        assertThrows(IllegalArgumentException.class, () -> BreedingRules.quote(0, 12 * H, 2 * H, 0, H, 3 * H, 5));
        assertThrows(IllegalArgumentException.class, () -> BreedingRules.quote(0, 12 * H, 2 * H, 0, H, H, 0));
        assertThrows(IllegalStateException.class, () -> BreedingRules.quote(0, 12 * H, 2 * H, 10 * H, H, H, 1));
    }

    @Test void paymentSettlesTheLastPurchase() {
        BreedingJob.Purchase purchase = new BreedingJob.Purchase(UUID.randomUUID(), "avecoins:goldcoin", 2, H, 2 * H, Payment.PENDING);
        BreedingJob accelerating = job(H, Status.ACTIVE).begin(purchase, 5);
        assertEquals(Status.ACCELERATING, accelerating.status());
        BreedingJob applied = accelerating.payment(Payment.APPLIED, 6), rejected = accelerating.payment(Payment.REJECTED, 6), uncertain = accelerating.payment(Payment.UNCERTAIN, 6);
        assertEquals(List.of(Status.ACTIVE, 3 * H, Payment.APPLIED), List.of(applied.status(), applied.reductionMillis(), applied.purchases().get(0).payment()));
        assertEquals(List.of(Status.ACTIVE, H, Payment.REJECTED), List.of(rejected.status(), rejected.reductionMillis(), rejected.purchases().get(0).payment()));
        assertEquals(List.of(Status.UNCERTAIN, "PAYMENT", H), List.of(uncertain.status(), uncertain.reason(), uncertain.reductionMillis()));
        // An operator later settles an uncertain debit once; a settled one cannot be settled again.
        assertEquals(3 * H, uncertain.payment(Payment.APPLIED, 7).reductionMillis());
        assertThrows(IllegalStateException.class, () -> applied.payment(Payment.APPLIED, 7));
        BreedingJob ready = job(0, Status.BLOCKED).completeNow(H, "op");
        assertEquals(List.of(Status.ACTIVE, H), List.of(ready.status(), ready.readyAt()));
        assertThrows(IllegalStateException.class, () -> job(0, Status.DELIVERED).completeNow(H, "op"));
    }

    @Test void replayDropsOnlyATornOrCorruptTail(@TempDir Path dir) throws IOException {
        Path path = dir.resolve("journal.wal");
        BreedingJournal.Frame second;
        try (BreedingJournal journal = BreedingJournal.open(path, dropped -> fail())) { journal.append("{\"a\":1}"); second = journal.appendIndexed("{\"b\":2}"); }
        long size = Files.size(path);
        for (byte[] tail : new byte[][] {{0, 0, 0, 9, 1, 2}, {0, 0, 0, 1, 0, 0, 0, 0, 'x'}}) {
            Files.write(path, tail, StandardOpenOption.APPEND);
            List<String> texts = new ArrayList<>(); long[] dropped = {0};
            try (BreedingJournal journal = BreedingJournal.openIndexed(path, (frame, text) -> texts.add(text), n -> dropped[0] = n)) {
                assertEquals(List.of("{\"a\":1}", "{\"b\":2}"), texts); assertEquals(tail.length, dropped[0]);
                assertEquals("{\"b\":2}", journal.readFrame(second));
            }
            assertEquals(size, Files.size(path));
        }
        byte[] bytes = Files.readAllBytes(path); bytes[10]++;
        Files.write(path, bytes);
        assertThrows(IOException.class, () -> BreedingJournal.open(path, n -> {}));
        BreedingJournal closed = BreedingJournal.open(dir.resolve("other.wal"), n -> {});
        closed.close();
        assertThrows(IOException.class, () -> closed.append("{}"));
        assertTrue(closed.locked());
    }
}
