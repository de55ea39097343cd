/*
 * Encodes text as a QR code or one of several barcodes with ZXing and returns the rendered PNG as
 * a standard Base64 string. On any failure the same return value carries a message starting with
 * 生成二维码失败: instead, so callers must tell the two apart.
 */
package antu.tools;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.UPCAWriter;
import com.google.zxing.oned.UPCEWriter;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * 二维码帮助类
 */
public class QrcodeHelper {


    /**
     * 生成二维码/条形码
     */
    public static String createQrcode(String qrcodeText, BarcodeFormat barcodeFormat, int width, int height, ErrorCorrectionLevel errorCorrectionLevel){
        Map<EncodeHintType,Object> hints;
        Writer writer = null;
        ByteArrayOutputStream os = null;
        String base64Img = "";
        try {
            hints = new HashMap<EncodeHintType,Object>();
            // UTF-8 text and zero quiet-zone margin apply to every format.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 0);
            // A null level defaults to H, the highest.
            if(errorCorrectionLevel==null)
                errorCorrectionLevel = ErrorCorrectionLevel.H;
            // Writers read this hint differently: PDF417 takes the level's ordinal (L=0 to H=3),
            // Aztec takes the table entry at that ordinal, so H gives 30, and the rest take the
            // enum itself.
            if(barcodeFormat==BarcodeFormat.PDF_417)
                hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel.ordinal());
            else if(barcodeFormat==BarcodeFormat.AZTEC)
                hints.put(EncodeHintType.ERROR_CORRECTION, new int[]{7, 15, 25, 30}[errorCorrectionLevel.ordinal()]);
            else
                hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);
            // Formats without a case leave writer null, so encode throws and the failure message
            // is returned; a null barcodeFormat fails at the switch.
            switch (barcodeFormat){
                case UPC_A:
                    writer = new UPCAWriter();
                    break;
                case UPC_E:
                    writer = new UPCEWriter();
                    break;
                case EAN_8:
                    writer = new EAN8Writer();
                    break;
                case EAN_13:
                    writer = new EAN13Writer();
                    break;
                case QR_CODE:
                    writer = new QRCodeWriter();
                    break;
                case CODE_39:
                    writer = new Code39Writer();
                    break;
                case CODE_93:
                    writer = new Code93Writer();
                    break;
                case CODE_128:
                    writer = new Code128Writer();
                    break;
                case ITF:
                    writer = new ITFWriter();
                    break;
                case PDF_417:
                    writer = new PDF417Writer();
                    break;
                case AZTEC:
                    writer = new AztecWriter();
                    break;
                case CODABAR:
                    writer = new CodaBarWriter();
                    break;
                default:
                    break;
            }
            // width and height act as minimum sizes; the writer may return a larger matrix to fit
            // the content.
            BitMatrix bitMatrix = writer.encode(qrcodeText, barcodeFormat, width, height, hints);
            os = new ByteArrayOutputStream();
            MatrixToImageWriter.writeToStream(bitMatrix, "png",os);
            // The Base64 text carries no data-URI prefix.
            base64Img = Base64.getEncoder().encodeToString(os.toByteArray());
            bitMatrix.clear();
        }catch (Exception ex){
            base64Img = "生成二维码失败:"+ex.getMessage();
        }finally {

            // Closing a ByteArrayOutputStream has no effect, so ignoring errors here loses
            // nothing.
            try {
                if (os != null)
                    os.close();
            } catch (Exception ex) {

            }
        }
        return base64Img;
    }
}
