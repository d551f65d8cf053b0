// Stands in for org.kaldi.Model of the Vosk Android library (a native Kaldi model): it reads the
// syllables the stand-in recognizer spells words with from the model directory's conf/model.conf.
package org.kaldi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class Model {
    final String[] syllables;

    public Model(String path) {
        Properties conf = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(new File(path, "conf/model.conf")),
                StandardCharsets.UTF_8)) {
            conf.load(in);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create a model from " + path, e);
        }
        syllables = conf.getProperty("syllables").split(" ");
    }
}
