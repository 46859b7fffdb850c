/*
 * Static helpers that shrink bitmaps and convert them to and from Base64. Every method returns
 * null for a null input. Compression works by writing the bitmap as JPEG into memory and decoding
 * it back, so quality loss shows up as artifacts in the returned pixels. SizeCompressBitmap and
 * ZoomImage change pixel dimensions, while QualityCompressBitmapSize returns the encoded bytes
 * themselves.
 */
package cordova.plugin.ImageCompress;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapUtils
{
    /*
     * 质量压缩
     */
    public static Bitmap QualityCompressBitmap(Bitmap Bm, int iQuality)
    {
        // 质量压缩
        // Bitmap 转换成byte
        if(null == Bm)
        {
            return null;
        }
        ByteArrayOutputStream bos=new ByteArrayOutputStream();
        // iQuality is a JPEG quality from 0 to 100. The decoded result has the same width and
        // height as Bm, so only the image fidelity drops.
        Bm.compress(CompressFormat.JPEG, iQuality, bos);
        byte[] bts=bos.toByteArray();
        // 再通过byte转换成bitmap
        return BitmapFactory.decodeByteArray(bts, 0, bts.length);
    }

    /*
     * 质量压缩
     */
    public static ByteArrayOutputStream QualityCompressBitmapSize(Bitmap Bm, int iMaxSize)
    {
        // 质量压缩
        // Bitmap 转换成byte
        if(null == Bm)
        {
            return null;
        }
        ByteArrayOutputStream bos=new ByteArrayOutputStream();
        // The first attempt is at quality 100. If that already fits within iMaxSize bytes, the
        // loop never runs.
        Bm.compress(CompressFormat.JPEG, 100, bos);
        int options=90;
        System.out.println(bos.toByteArray().length);
        // Each pass re-encodes at the current quality, then lowers it: by 10 down to 10, then by
        // 2. The qualities tried are 90, 80, ..., 10, 8, 6, 4, 2.
        while(bos.toByteArray().length > iMaxSize)
        {
            bos.reset();// 重置bos即清空baos
            Bm.compress(CompressFormat.JPEG, options, bos);// 这里压缩options%，把压缩后的数据存放到bos中
            if(options <= 10)
            {
                options -= 2;
                if(0 == options)
                {
                    // Reached after encoding at quality 2. That output is returned even if it is
                    // still larger than iMaxSize.
                    return bos;
                }
            }
            else
            {
                options -= 10;
            }
            System.out.println(options);
            System.out.println(bos.toByteArray().length);
        }
        return bos;
    }

    /*
     * 尺寸压缩
     */
    public static Bitmap SizeCompressBitmap(Bitmap Bm, int iInSampleSize)
    {
        if(null == Bm)
        {
            return null;
        }
        Options Opts=new Options();
        Opts.inJustDecodeBounds=false;
        // ARGB_8888 keeps 4 bytes per pixel in the decoded result.
        Opts.inPreferredConfig=Bitmap.Config.ARGB_8888;
        // 设置图片被缩放的比率
        Opts.inSampleSize=iInSampleSize;
        // Bitmap 转换成byte
        ByteArrayOutputStream bos=new ByteArrayOutputStream();
        // The source is first re-encoded losslessly at quality 100, so the sampling below is the
        // only reduction.
        Bm.compress(CompressFormat.JPEG, 100, bos);
        // 再通过byte转换成bitmap
        ByteArrayInputStream isBm=new ByteArrayInputStream(bos.toByteArray());
        // With inSampleSize 2, a 4000x3000 source decodes to about 2000x1500. Values of 1 or less
        // keep the full size.
        return BitmapFactory.decodeStream(isBm, null, Opts);
    }

    /*
     * 缩放需要的宽高
     */
    public static Bitmap ZoomImage(Bitmap Bm, double dNewWidth, double dNewHeight)
    {
        if(null == Bm)
        {
            return null;
        }
        // 获取这个图片的宽和高
        float dWidth=Bm.getWidth();
        // Width and height are scaled independently, so the aspect ratio is not preserved.
        float dHeight=Bm.getHeight();
        // 创建操作图片用的matrix对象
        Matrix matrix=new Matrix();
        // 计算宽高缩放率
        float dScaleWidth=((float)dNewWidth) / dWidth;
        // For example, a 1000x500 bitmap zoomed to 500x500 gets scale factors 0.5 and 1.0.
        float dScaleHeight=((float)dNewHeight) / dHeight;
        // 缩放图片动作
        matrix.postScale(dScaleWidth, dScaleHeight);
        // The filter flag applies bilinear filtering while scaling.
        return Bitmap.createBitmap(Bm, 0, 0, (int)dWidth, (int)dHeight, matrix, true);
    }

    /**
     * 把一个bitmap编码成base64
     * 
     * @param Bm 需要编码的bitmap对象
     * @return 编码后的字符串对象
     */
    public static String BitmapToBase64(Bitmap Bm)
    {
        if(null == Bm)
        {
            return null;
        }
        String strResult=null;
        ByteArrayOutputStream baos=null;
        try
        {
            if(Bm != null)
            {
                baos=new ByteArrayOutputStream();
                // The image is always re-encoded as JPEG at quality 100, whatever its original
                // format.
                Bm.compress(CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();
                byte[] bitmapBytes=baos.toByteArray();
                // Base64.DEFAULT wraps its output with line breaks, and those are stripped here to
                // give a single-line string.
                strResult=Base64.encodeToString(bitmapBytes, Base64.DEFAULT).replaceAll("\r|\n", "");
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(null != baos)
                {
                    baos.flush();
                    baos.close();
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        return strResult;
    }

    /**
     * base64转为bitmap
     * 
     * @param strBase64 base64字符串
     * @return bitmap
     */
    public static Bitmap Base64ToBitmap(String strBase64)
    {
        if(null == strBase64 || strBase64.length() == 0)
        {
            return null;
        }
        // Base64.decode throws IllegalArgumentException on malformed input. decodeByteArray
        // returns null if the bytes are not a decodable image.
        byte[] bytes=Base64.decode(strBase64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
