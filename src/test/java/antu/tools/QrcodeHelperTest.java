/*
 * Checks that createQrcode output, read as Base64 image bytes, decodes back with ZXing to the same
 * format and text in twelve barcode formats (thirteen cases), and that letters given for EAN-13
 * return an error prefix instead of an image.
 */
package antu.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class QrcodeHelperTest {

    /**
     * Empty CSV fields become a null error-correction level, and the Chinese text in the QR_CODE
     * and AZTEC rows checks that non-ASCII text survives the round trip.
     */
    @ParameterizedTest
    @CsvSource({"QR_CODE,,hello 你好", "QR_CODE,L,hello", "CODE_128,,ABC-123", "EAN_13,,5901234123457", "PDF_417,,pdf 417", "AZTEC,M,aztec 你好",
            "UPC_A,,012345678905", "UPC_E,,01234565", "EAN_8,,96385074", "CODE_39,,CODE39", "CODE_93,,CODE93", "ITF,,12345678", "CODABAR,,123456"})
    void encodedImageDecodesBack(BarcodeFormat format, ErrorCorrectionLevel level, String text) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(QrcodeHelper.createQrcode(text, format, 300, 300, level))));
        // Readers need a light quiet zone around a symbol, so the image is placed on a page 20
        // pixels larger on each side, whatever margin it already has; for example, a 300x300 image
        // gets a 340x340 page.
        BufferedImage page = new BufferedImage(image.getWidth() + 40, image.getHeight() + 40, BufferedImage.TYPE_INT_RGB);
        // The value -1 is 0xFFFFFFFF, which is white in TYPE_INT_RGB, so the page starts white
        // rather than the black of a fresh image.
        Arrays.fill(((DataBufferInt) page.getRaster().getDataBuffer()).getData(), -1);
        page.getGraphics().drawImage(image, 20, 20, null);
        Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(page))));
        // Format and text are joined into one string, so a single failure message shows both.
        assertEquals(format + text, result.getBarcodeFormat() + result.getText());
    }

    @Test
    void lettersInEan13Fail() {
        // Letters are not valid EAN-13 content, so createQrcode is expected to return its error
        // text rather than throw.
        assertTrue(QrcodeHelper.createQrcode("ABCDEFGHIJKLM", BarcodeFormat.EAN_13, 300, 300, null).startsWith("生成二维码失败:"));
    }
}
