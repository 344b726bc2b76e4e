/*
 * Checks that LeituraLogs.obtemLog returns one entry per timestamped line of a log file, even when
 * nothing follows the timestamp. A line without the bracketed time makes it throw a
 * RuntimeException, which the test name ties to the file being kept.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LeituraLogsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsEveryEntryOfTheLogElsePassesTheFailureOnSoThatTheFileIsKept() throws Exception {
        File log = folder.newFile("comms_261217");
        Files.write(log.toPath(), "[09:00:00.000] abre\n[09:00:01.000]\n[09:00:02.000] fecha\n".getBytes());
        // Three lines that each start with [hh:mm:ss.mmm], one with no text after its stamp, give
        // three entries.
        assertEquals(3, new LeituraLogs(null).obtemLog(log.getPath(), "1", "PWCLI").size());

        Files.write(log.toPath(), "sem hora\n[09:00:02.000] fecha\n".getBytes());
        // The first line has no bracketed time, so reading the file fails instead of skipping that
        // line.
        assertThrows(RuntimeException.class, () -> new LeituraLogs(null).obtemLog(log.getPath(), "1", "PWCLI"));
    }
}
