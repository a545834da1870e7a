package app.glide;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.File;

public class FileResourceDecoder implements ResourceDecoder<File, File> {

    public FileResourceDecoder() {
    }

    /**
     * The casts in handles and decode throw ClassCastException when o is not a File.
     */
    @Override
    public boolean handles(File o, Options options) {
        return  canHandle((File)o,options);
    }

    @Override
    public Resource<File> decode(File o, int width, int height, Options options) {
        return decodeFile((File)o,width,height,options);
    }

    /**
     * Width, height and options are ignored; the File is wrapped as-is.
     */
    public Resource<File> decodeFile(File file, int width, int height, Options options){
        return new FileResource(file);
    }

    /**
     * Accepts every file regardless of options.
     */
    public boolean canHandle(File v, Options options) {
        return true;
    }
}
