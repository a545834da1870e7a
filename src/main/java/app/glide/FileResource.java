package app.glide;

import Q.l_2;

import java.io.File;

/**
 * Forwards the file to l_2's constructor and adds nothing else.
 */
public class FileResource extends l_2 {

    public FileResource(File file) {
        super(file);
    }
}
