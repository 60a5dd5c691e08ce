/*
 * Runs Example's main with standard output captured as UTF-8. Checks that the printed text
 * includes the expiry warning card, a letter of guarantee amount row, a contract heading and its
 * fee and rate line.
 */
package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ExampleTest {

    @Test
    void examplePrintsTheFourFormsFilledFromTheSampleData() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Output is restored in finally so a failing run does not leave later tests writing into
        // the buffer.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            // The store is cleared first so the example builds its own data from a known empty
            // state.
            Store.clear();
            Example.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        String shown = new String(out.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(shown.contains("== 保函到期预警"), shown);
        assertTrue(shown.contains("保函金额 | 中国银行 | 2100000.000000"), shown);
        assertTrue(shown.contains("== 担保合约 GC-2026-001"), shown);
        assertTrue(shown.contains("总费用 1210  费率% 0.121332"), shown);
    }
}
