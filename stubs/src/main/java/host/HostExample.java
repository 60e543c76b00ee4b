// The stand-in host's example program: loads the mod as Fabric does, starts the stand-in server with its world and
// config under a run folder, and runs console lines from stdin (see Console for the verbs) until "stop" or end of input.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

public final class HostExample {
    private HostExample() {
    }

    /** args[0] = run folder (default "run"); further args = options: ftbchunks, opac, placeholders, tab, dashboard. */
    public static void main(String[] args) throws Exception {
        Path runDir = Path.of(args.length > 0 ? args[0] : "run");
        String[] options = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0];
        try (Host host = Host.start(runDir, options)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while (!host.isStopped() && (line = in.readLine()) != null) {
                host.run(line);
            }
        }
    }
}
