package app.glide;

import com.bumptech.glide.load.resource.SimpleResource;

import java.io.File;

/**
 * Forwards the file to SimpleResource's constructor and adds nothing else.
 */
public class FileResource extends SimpleResource<File> {

    public FileResource(File file) {
        super(file);
    }
}
