package de.talritor.curseban;

import de.talritor.curseban.main.CurseBan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.bukkit.Server;

/**
 * The stand-in server with the built plug-in (target/classes) loaded and enabled, its data under
 * dir/plugins/CurseBan/; run feeds console lines and returns what they printed.
 */
class StandIn {

    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    final Server server;
    final CurseBan plugin;

    StandIn(Path dir) throws Exception {
        server = new Server(dir.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        plugin = (CurseBan) server.loadPlugin(new File("target/classes"));
    }

    String run(String... lines) {
        output.reset();
        for (String line : lines) {
            server.console(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }
}
