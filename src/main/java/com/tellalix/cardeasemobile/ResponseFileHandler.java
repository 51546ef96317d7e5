package com.tellalix.cardeasemobile;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

//Response handler class used to store a response from the server in a temporary file in the app cache directory.
class ResponseFileHandler extends ResponseHandler
{
    private Context context;
    File responseFile;

    ResponseFileHandler(Context context)
    {
        this.context = context;
    }

    //Decompresses the response stream and writes it to a temporary xml file in the cache directory
    @Override
    void readResponse(InputStream responseStream) throws ConnectionException
    {
        try
        {
            byte[] buffer = new byte[1024];
            ResponseBuffer responseBuffer = new ResponseBuffer();
            // Nowrap mode expects raw deflate data with no zlib header or checksum. Malformed data
            // raises an IOException, reported as UnableToReadResponse.
            Inflater inflater = new Inflater(true);
            InflaterInputStream inflaterStream = new InflaterInputStream(responseStream, inflater);

            int readBytes;
            try {
                while ((readBytes = inflaterStream.read(buffer, 0, buffer.length)) > 0) {
                    responseBuffer.append(buffer, 0, readBytes);
                }
            } finally {
                responseStream.close();
                inflaterStream.close();
                // An inflater handed to the stream is not ended by its close.
                inflater.end();
            }

            // A body that decompresses to nothing counts as no response.
            if (responseBuffer.length() == 0) {
                throw new ConnectionException(CardEaseMobileErrorCode.ConnectionErrorCode.UnableToRetrieveResponse);
            }

            // Each call creates a new, uniquely named file and replaces the reference. Delete the
            // previous file first, or it is no longer tracked here.
            responseFile = File.createTempFile("response", ".xml", context.getCacheDir());
            try (FileOutputStream fileStream = new FileOutputStream(responseFile)) {
                fileStream.write(responseBuffer.toByteArray());

                fileStream.flush();
            }
        }
        catch (IOException ex) {
            throw new ConnectionException(CardEaseMobileErrorCode.ConnectionErrorCode.UnableToReadResponse);
        }
    }

    void deleteResponseFile()
    {
        // Does nothing if no file was written or the file is already gone. The field keeps its
        // value.
        if(responseFile != null)
            if(responseFile.exists())
                responseFile.delete();
    }
}
