package app.glide;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.File;

public class FileResourceDecoder implements ResourceDecoder<File, File> {

    public FileResourceDecoder() {
    }

    /**
     * Called through the erased interface, handles and decode throw ClassCastException when given
     * something that is not a File.
     */
    @Override
    public boolean handles(File file, Options options) {
        return  canHandle(file,options);
    }

    @Override
    public Resource<File> decode(File file, int width, int height, Options options) {
        return decodeFile(file,width,height,options);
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
    public boolean canHandle(File file, Options options) {
        return true;
    }
}
