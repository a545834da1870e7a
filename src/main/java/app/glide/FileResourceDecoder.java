package app.glide;

import H.g_2;
import H.i_2;

import K.u_2;

import java.io.File;

public class FileResourceDecoder implements i_2 {

    public FileResourceDecoder() {
    }

    /**
     * The casts in a and b throw ClassCastException when o is not a File.
     */
    @Override
    public boolean a(Object o, g_2 options) {
        return  canHandle((File)o,options);
    }

    @Override
    public u_2 b(Object o, int width, int height, g_2 options) {
        return decodeFile((File)o,width,height,options);
    }

    /**
     * Width, height and options are ignored; the File is wrapped as-is.
     */
    public u_2 decodeFile(File file, int width, int height, g_2 options){
        return new FileResource(file);
    }

    /**
     * Accepts every file regardless of options.
     */
    public boolean canHandle(File v, g_2 options) {
        return true;
    }
}
