/*
 * Copies EXIF metadata from one image's bytes into a JPEG and writes the merged result to a
 * stream. copyExif reads the source into a TiffOutputSet through getOutputSetFromFile. It filters
 * the fields into a fresh set through copyDirectories and copyFields. It then walks the
 * destination JPEG's segments and rewrites them, with one new EXIF APP1 segment taking the place
 * of the first existing one. Directory lookup and creation go through getOrCreateExifDirectory,
 * which gives null when the set refuses a directory. All working state is local to each call, and
 * the class has no mutable fields.
 */
package com.mibetro.common.utils.tools;

import com.mibetro.common.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.ImageFormat;
import org.apache.sanselan.ImageParser;
import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.common.BinaryFileFunctions;
import org.apache.sanselan.common.BinaryFileParser;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.common.byteSources.ByteSourceArray;
import org.apache.sanselan.formats.bmp.BmpImageParser;
import org.apache.sanselan.formats.gif.GifImageParser;
import org.apache.sanselan.formats.ico.IcoImageParser;
import org.apache.sanselan.formats.jpeg.JpegConstants;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageParser;
import org.apache.sanselan.formats.jpeg.JpegUtils;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.png.PngImageParser;
import org.apache.sanselan.formats.pnm.PNMImageParser;
import org.apache.sanselan.formats.psd.PsdImageParser;
import org.apache.sanselan.formats.tiff.TiffDirectory;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffHeader;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.TiffImageParser;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.fieldtypes.FieldType;
import org.apache.sanselan.formats.tiff.write.TiffImageWriterBase;
import org.apache.sanselan.formats.tiff.write.TiffImageWriterLossless;
import org.apache.sanselan.formats.tiff.write.TiffImageWriterLossy;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.apache.sanselan.util.Debug;

public final class ExifTools {

   private static final String TAG = "ExifTools";

   /**
    * Private so the class, which has only static members, is never instantiated.
    */
   private ExifTools() {
   }

   /**
    * Mirrors each directory of inSet into outSet by type and hands the field filtering to
    * copyFields. A directory whose creation fails, where getOrCreateExifDirectory returns null, is
    * skipped, so its fields are dropped instead of aborting the copy.
    */
   private static void copyDirectories(TiffOutputSet inSet, TiffOutputSet outSet, List<TagInfo> skipTags, List<TagInfo> cleanTags) throws ImageWriteException {
      final List originalList = new ArrayList(inSet.directories);
      for (int i = 0; i < originalList.size(); i++) {
         final TiffOutputDirectory inDirectory = (TiffOutputDirectory) originalList.get(i);
         // Matching on the directory type gives at most one output directory per type, so two
         // input directories of the same type would be merged into one.
         final TiffOutputDirectory outDirectory = getOrCreateExifDirectory(outSet, inDirectory.type);
         if (outDirectory == null) continue;
         copyFields(inDirectory, outDirectory, skipTags, cleanTags);
      }
   }

   /**
    * Copy selected EXIF attributes from one EXIF data block, and add them into dst JPEG file
    *
    * @param exifData exif source attributes
    * @param dstJpeg source JPEG where to copy attributes
    * @param dstOut result stream
    * @throws java.io.IOException                                           on error
    * @throws org.apache.sanselan.ImageReadException  on error
    * @throws org.apache.sanselan.ImageWriteException on error
    */
   public static void copyExif(byte[] exifData,
                               byte[] dstJpeg,
                               OutputStream dstOut,
                               List<TagInfo> removedTags,
                               List<TagInfo> updatedTags)
           throws IOException, ImageReadException, ImageWriteException {

      // Null means the source format was recognised but held no JPEG EXIF block. An unrecognised
      // or unreadable source throws instead.
      final TiffOutputSet inSet = getOutputSetFromFile(exifData);
      if (inSet == null) {
         Log.d(TAG, "Empty source EXIF data");
         // With nothing to copy, the destination is passed through byte for byte, and the stream
         // is not closed on this path.
         dstOut.write(dstJpeg);
         return;
      }

      // The new set keeps the source's byte order, so copied field bytes, which were encoded in
      // that order, stay consistent with it.
      final TiffOutputSet outSet = createOutputSet(inSet.byteOrder);
      copyDirectories(inSet, outSet, removedTags, updatedTags);

      // Happens when the source set had no directories or every directory failed to be added. The
      // JPEG is then passed through unchanged and the stream left open.
      if (outSet.directories.size() <= 0) {
         dstOut.write(dstJpeg);
         return;
      }

      // Used here only for its byteOrder field, which sets how the APP1 marker and length bytes
      // are encoded below.
      final BinaryFileParser rewriter = new ExifRewriter();
      final JpegUtils jpegUtils = new JpegUtils();
      final ByteSourceArray byteSource = new ByteSourceArray(dstJpeg);
      // pieces holds every segment and the scan data of the destination in file order, so they can
      // be written back. segments collects only the EXIF APP1 pieces, so the first one can seed
      // the lossless writer.
      final List pieces = new ArrayList();
      final List segments = new ArrayList();
      jpegUtils.traverseJFIF(byteSource, new JpegUtils.Visitor() {
         @Override
         public boolean beginSOS() {
            // Returning true lets the traversal continue into the scan, so the compressed image
            // data reaches visitSOS.
            return true;
         }

         @Override
         public void visitSOS(int marker, byte[] markerBytes, byte[] imageData) {
            // Marker bytes and scan data are kept together, so piece.write later reproduces them
            // as read.
            pieces.add(new ExifRewriter.JFIFPieceImageData(markerBytes, imageData));
         }

         @Override
         public boolean visitSegment(int marker, byte[] markerBytes, int markerLength, byte[] markerLengthBytes, byte[] segmentData) {
            // an APP1 segment starting with the EXIF identifier holds the EXIF data
            boolean exif = marker == 65505 && segmentData.length >= JpegConstants.EXIF_IDENTIFIER_CODE.length;
            // Compares the payload prefix byte by byte. The loop stops at the first mismatch
            // because exif becomes false.
            for (int i = 0; exif && i < JpegConstants.EXIF_IDENTIFIER_CODE.length; i++) {
               exif = segmentData[i] == JpegConstants.EXIF_IDENTIFIER_CODE[i];
            }
            if (exif) {
               // Stored as the EXIF subtype so the write loop can recognise it and substitute the
               // new APP1 data.
               final ExifRewriter.JFIFPiece piece = new ExifRewriter.JFIFPieceSegmentExif(marker, markerBytes, markerLengthBytes, segmentData);
               pieces.add(piece);
               segments.add(piece);
            } else
               pieces.add(new ExifRewriter.JFIFPieceSegment(marker, markerBytes, markerLengthBytes, segmentData));
            // Returning true keeps the traversal going over all remaining segments.
            return true;
         }
      });

      final TiffImageWriterBase writer;
      // When the destination already has an EXIF segment, the lossless writer is built from the
      // old TIFF bytes of the first such segment. Otherwise the lossy writer gets only the byte
      // order.
      if (segments.size() > 0) {
         final byte[] segmentData = ((ExifRewriter.JFIFPieceSegment) segments.get(0)).segmentData;
         // skip the EXIF identifier and its two padding bytes
         writer = new TiffImageWriterLossless(outSet.byteOrder, BinaryFileFunctions.readBytearray(6, segmentData.length - 6, segmentData));
      } else {
         writer = new TiffImageWriterLossy(outSet.byteOrder);
      }
      final ByteArrayOutputStream exifBytes = new ByteArrayOutputStream();
      // The APP1 payload is the EXIF identifier, then two zero padding bytes, then the TIFF
      // structure written from outSet. This is the same six-byte prefix skipped above when reading
      // an old segment.
      exifBytes.write(JpegConstants.EXIF_IDENTIFIER_CODE);
      exifBytes.write(0);
      exifBytes.write(0);
      writer.write(exifBytes, outSet);
      byte[] app1Bytes = exifBytes.toByteArray();


      final int byteOrder = rewriter.byteOrder;
      // 65505 is the JPEG APP1 marker, the same value the visitor matches when spotting EXIF
      // segments.
      final int app1 = 65505;
      try {
         // The start-of-image marker is written first by hand because the collected pieces only
         // cover what follows it.
         dstOut.write(JpegConstants.SOI);
         boolean oldExifDataFound = false;
         for (int i = 0; i < pieces.size(); i++) {
            ExifRewriter.JFIFPiece piece = (ExifRewriter.JFIFPiece) pieces.get(i);
            if (piece instanceof ExifRewriter.JFIFPieceSegmentExif) oldExifDataFound = true;
         }
         // When the destination has no EXIF segment, a placeholder EXIF piece is put at the front.
         // The write loop then emits the new APP1 segment straight after SOI, and the
         // placeholder's own bytes are never written.
         if (!oldExifDataFound && app1Bytes != null) {
            final byte[] segmentMarker = BinaryFileFunctions.convertShortToByteArray(app1, byteOrder);
            // The two-byte length field counts itself, so payload plus 2 must fit in 65535. For
            // example, a 1000-byte payload gets length 1002, while a 65534-byte payload would need
            // 65536 and throws.
            if (app1Bytes.length + 2 > 65535)
               throw new ExifRewriter.ExifOverflowException("APP1 Segment is too long: " + app1Bytes.length);
            final byte[] segmentMarkerLength = BinaryFileFunctions.convertShortToByteArray(app1Bytes.length + 2, byteOrder);
            final int positionFirstSegment = ((ExifRewriter.JFIFPieceSegment) pieces.get(0)).marker;
            pieces.add(0, new ExifRewriter.JFIFPieceSegmentExif(app1, segmentMarker, segmentMarkerLength, app1Bytes));
         }
         boolean exifFound = false;
         // The first EXIF piece is replaced by the new marker, length and payload, and later EXIF
         // pieces are dropped. Every other piece is written back as read, keeping the original
         // segment order.
         for (int i = 0; i < pieces.size(); i++) {
            final ExifRewriter.JFIFPiece piece = (ExifRewriter.JFIFPiece) pieces.get(i);
            if (piece instanceof ExifRewriter.JFIFPieceSegmentExif) {
               if (!exifFound) {
                  exifFound = true;
                  if (app1Bytes != null) {
                     final byte[] segmentMarker = BinaryFileFunctions.convertShortToByteArray(app1, byteOrder);
                     if (app1Bytes.length + 2 > 65535)
                        throw new ExifRewriter.ExifOverflowException("APP1 Segment is too long: " + app1Bytes.length);
                     final byte[] segmentMarkerLength = BinaryFileFunctions.convertShortToByteArray(app1Bytes.length + 2, byteOrder);
                     dstOut.write(segmentMarker);
                     dstOut.write(segmentMarkerLength);
                     dstOut.write(app1Bytes);
                  }
               }
            } else piece.write(dstOut);
         }
         dstOut.flush();
      } finally {
         try {
            // The caller's stream is closed here whether writing succeeded or threw. A close
            // failure is only logged, so it cannot replace an exception already in flight.
            dstOut.close();
         } catch (Exception ignored) {
            Debug.debug(ignored);
         }
      }
   }

   /**
    * Copies each field of inDirectory into outDirectory unless its tag is listed. A tag in
    * removedTags leaves the output untouched, and a tag in updatedTags is deleted from the output
    * and not copied. Any other field replaces an existing output field with the same tag, so each
    * tag appears at most once. Null lists filter nothing. For example, with tag T in updatedTags,
    * a source T field never reaches the output and is absent from the log.
    */
   private static void copyFields(TiffOutputDirectory inDirectory,
                                  TiffOutputDirectory outDirectory,
                                  List<TagInfo> removedTags,
                                  List<TagInfo> updatedTags) {

      final List originalList = new ArrayList(inDirectory.fields);
      final List<String> updatedList = new ArrayList<String>();
      for (int i = 0; i < originalList.size(); i++) {
         final TiffOutputField field = (TiffOutputField) originalList.get(i);
         if (removedTags != null && removedTags.contains(field.tagInfo)) continue;
         if ((updatedTags == null) || (!updatedTags.contains(field.tagInfo))) {
            outDirectory.removeField(field.tagInfo);
            outDirectory.add(field);
            updatedList.add(field.tagInfo.name);
         } else outDirectory.removeField(field.tagInfo);
      }
      // Logs only the names of the fields actually copied, joined with commas.
      Log.d(TAG, "Copying EXIF attributes: [" + StringTools.joinList(updatedList, ", ") + "]");
   }

   /**
    * Adds a new empty directory of the given type. It returns null instead of throwing when the
    * set rejects it, and copyDirectories then skips that directory.
    */
   private static TiffOutputDirectory createExifDirectory(TiffOutputSet outSet, int directoryType) {
      final TiffOutputDirectory outDirectory = new TiffOutputDirectory(directoryType);
      try {
         outSet.addDirectory(outDirectory);
      } catch (ImageWriteException e) {
         Log.e(TAG, "Failed to create directory in output set", e);
         return null;
      }
      return outDirectory;
   }

   private static TiffOutputSet createOutputSet(int byteOrder) throws ImageWriteException {
      return new TiffOutputSet(byteOrder);
   }

   /**
    * Gives the directory of that type already in the set, or null when there is none, which
    * getOrCreateExifDirectory relies on.
    */
   private static TiffOutputDirectory getExifDirectory(TiffOutputSet outSet, int INPUT_EXIF_DIRECTORY) throws ImageWriteException {
      return outSet.findDirectory(INPUT_EXIF_DIRECTORY);
   }

   /**
    * Reuses an existing directory of that type and creates one only when it is absent. The result
    * can be null if creation fails.
    */
   private static TiffOutputDirectory getOrCreateExifDirectory(TiffOutputSet outSet, int directoryType) throws ImageWriteException {

      final TiffOutputDirectory outDirectory = getExifDirectory(outSet, directoryType);
      if (null == outDirectory) return createExifDirectory(outSet, directoryType);
      else return outDirectory;
   }

   /**
    * Extracts EXIF metadata from image data
    *
    * @param imageData image bytes
    * @return EXIF metadata, or null if the image has none
    * @throws java.io.IOException                                           on error
    * @throws org.apache.sanselan.ImageReadException  on error
    * @throws org.apache.sanselan.ImageWriteException on error
    */
   private static TiffOutputSet getOutputSetFromFile(final byte[] imageData) throws ImageReadException, ImageWriteException, IOException {
      // The byte source feeds the parser later, while the stream is used only to sniff the leading
      // bytes.
      final ByteSourceArray byteSource = new ByteSourceArray(imageData);
      InputStream in = null;
      try {
         in = new ByteArrayInputStream(imageData);
         // The format is guessed from the first two bytes. An empty or one-byte array reads -1 and
         // throws.
         int b1 = in.read();
         int b2 = in.read();
         if ((b1 < 0) || (b2 < 0))
            throw new ImageReadException("Couldn't read magic numbers to guess format.");
         b1 &= 255;
         b2 &= 255;
         // Each branch closes the stream once the format is decided, and the finally block closes
         // it again. Closing a ByteArrayInputStream has no effect, so the repeats change nothing.
         ImageFormat imageFormat = ImageFormat.IMAGE_FORMAT_UNKNOWN;
         if ((b1 == 71) && (b2 == 73)) {
            // GIF
            imageFormat = ImageFormat.IMAGE_FORMAT_GIF;
            try {
               in.close();
            } catch (IOException e) {
               Debug.debug(e);
            }
         } else if ((b1 == 137) && (b2 == 80)) {
            // PNG
            imageFormat = ImageFormat.IMAGE_FORMAT_PNG;
            try {
               in.close();
            } catch (IOException e) {
               Debug.debug(e);
            }
         } else if ((b1 == 255) && (b2 == 216)) {
            // JPEG
            imageFormat = ImageFormat.IMAGE_FORMAT_JPEG;
            try {
               in.close();
            } catch (IOException e) {
               Debug.debug(e);
            }
         } else if ((b1 == 66) && (b2 == 77)) {
            // BMP
            imageFormat = ImageFormat.IMAGE_FORMAT_BMP;
            try {
               in.close();
            } catch (IOException e) {
               Debug.debug(e);
            }
         } else if ((b1 == 77) && (b2 == 77)) {
            // TIFF
            imageFormat = ImageFormat.IMAGE_FORMAT_TIFF;
            try {
               in.close();
            } catch (IOException e) {
               Debug.debug(e);
            }
         } else if ((b1 == 73) && (b2 == 73)) {
            // TIFF
            imageFormat = ImageFormat.IMAGE_FORMAT_TIFF;
            try {
               in.close();
            } catch (IOException e) {
               Debug.debug(e);
            }
         } else if ((b1 == 56) && (b2 == 66)) {
            // PSD
            imageFormat = ImageFormat.IMAGE_FORMAT_PSD;
            try {
               in.close();
            } catch (IOException e) {
               Debug.debug(e);
            }
         } else if ((b1 == 80) && (b2 == 49)) {
            // PBM
            imageFormat = ImageFormat.IMAGE_FORMAT_PBM;
            try {
               in.close();
            } catch (IOException e) {
               Debug.debug(e);
            }
         } else if ((b1 == 80) && (b2 == 52)) {
            // PBM
            imageFormat = ImageFormat.IMAGE_FORMAT_PBM;
            try {
               in.close();
            } catch (IOException e) {
               Debug.debug(e);
            }
         } else if ((b1 == 80) && (b2 == 50)) {
            // PGM
            imageFormat = ImageFormat.IMAGE_FORMAT_PGM;
            try {
               in.close();
            } catch (IOException e) {
               Debug.debug(e);
            }
         } else if ((b1 == 80) && (b2 == 53)) {
            // PGM
            imageFormat = ImageFormat.IMAGE_FORMAT_PGM;
            try {
               in.close();
            } catch (IOException e) {
               Debug.debug(e);
            }
         } else if ((b1 == 80) && (b2 == 51)) {
            // PPM
            imageFormat = ImageFormat.IMAGE_FORMAT_PPM;
            try {
               in.close();
            } catch (IOException e) {
               Debug.debug(e);
            }
         } else if ((b1 == 80) && (b2 == 54)) {
            // PPM
            imageFormat = ImageFormat.IMAGE_FORMAT_PPM;
            try {
               in.close();
            } catch (IOException e) {
               Debug.debug(e);
            }
         } else if ((b1 == 151) && (b2 == 74)) {
            // JBIG2
            int b3 = in.read();
            int b4 = in.read();
            if ((b3 < 0) || (b4 < 0))
               throw new ImageReadException("Couldn't read magic numbers to guess format.");
            b3 &= 255;
            b4 &= 255;
            if ((b3 == 66) && (b4 == 50)) {
               imageFormat = ImageFormat.IMAGE_FORMAT_JBIG2;
               try {
                  in.close();
               } catch (IOException e) {
                  Debug.debug(e);
               }
            } else {
               try {
                  in.close();
               } catch (IOException e) {
                  Debug.debug(e);
               }
               imageFormat = ImageFormat.IMAGE_FORMAT_UNKNOWN;
            }
         } else {
            try {
               in.close();
            } catch (IOException e) {
               Debug.debug(e);
            }
            imageFormat = ImageFormat.IMAGE_FORMAT_UNKNOWN;
         }
         // Only a recognised format reaches the parsers. An unknown one goes straight to the
         // exception at the end.
         if (!imageFormat.equals(ImageFormat.IMAGE_FORMAT_UNKNOWN)) {
            final ImageParser[] parsers = {
                    new JpegImageParser(),
                    new TiffImageParser(),
                    new PngImageParser(),
                    new BmpImageParser(),
                    new GifImageParser(),
                    new PsdImageParser(),
                    new PNMImageParser(),
                    new IcoImageParser(),
            };
            // The first parser whose accepted types include the guessed format handles the input,
            // and the method returns from inside the loop, so later parsers are never tried. If no
            // parser lists the format, the loops finish and the exception below is thrown.
            for (int i = 0; i < parsers.length; i++) {
               final ImageParser parser = parsers[i];
               final ImageFormat[] formats = parser.getAcceptedTypes();
               for (int j = 0; j < formats.length; j++) {
                  final ImageFormat format = formats[j];
                  if (!format.equals(imageFormat)) continue;
                  final IImageMetadata metadata = parser.getMetadata(byteSource, null);
                  if (null == metadata)
                     return null;
                  // Only JPEG metadata with an EXIF block yields a set. Any other metadata type,
                  // even from a recognised format, returns null, and copyExif then passes the
                  // destination through.
                  if (!(metadata instanceof JpegImageMetadata))
                     return null;
                  if (((JpegImageMetadata) metadata).exif == null)
                     return null;
                  final TiffImageMetadata exif = ((JpegImageMetadata) metadata).exif;
                  // The byte order comes from the TIFF header, the first element of the EXIF
                  // contents, and is reused to encode every field below.
                  final int byteOrder = ((TiffHeader) exif.contents.first).byteOrder;
                  final TiffOutputSet outInputSet = createOutputSet(byteOrder);
                  final List dirs = new ArrayList(exif.items);
                  for (int k = 0; k < dirs.size(); k++) {
                     TiffImageMetadata.Directory item = (TiffImageMetadata.Directory) dirs.get(k);
                     // A directory is built only when the set has none of its type yet, so the
                     // first directory of each type wins and later ones are ignored.
                     final TiffOutputDirectory exifDir = getExifDirectory(outInputSet, item.type);
                     if (null == exifDir) {
                        final TiffOutputDirectory dst;
                        try {
                           dst = new TiffOutputDirectory(item.type);
                           final List entries = new ArrayList(item.items);
                           for (int m = 0; m < entries.size(); m++) {
                              final TiffField entry = ((TiffImageMetadata.Item) entries.get(m)).entry;
                              // a tag already present in the output directory is kept
                              TiffOutputField existing = null;
                              for (int n = 0; n < dst.fields.size(); n++) {
                                 final TiffOutputField field = (TiffOutputField) dst.fields.get(n);
                                 if (field.tag == entry.tag) {
                                    existing = field;
                                    break;
                                 }
                              }
                              if (existing != null) continue;
                              final TagInfo tagInfo = entry.tagInfo;
                              // offset tags are skipped
                              if (tagInfo instanceof TagInfo.Offset) continue;
                              final FieldType fieldType = entry.fieldType;
                              // Each value is decoded from the source entry and re-encoded in the
                              // header's byte order, keeping the entry's original field type and
                              // count.
                              final byte[] bytes = tagInfo.encodeValue(fieldType, tagInfo.getValue(entry), byteOrder);
                              final TiffOutputField outField = new TiffOutputField(entry.tag, tagInfo, fieldType, entry.length, bytes);
                              outField.sortHint = entry.sortHint;
                              dst.add(outField);
                           }
                           final TiffDirectory srcDirectory = item.directory;
                           // The output directory points at the same image data objects as the
                           // source directory, so attached strip or JPEG data travel with it.
                           dst.tiffImageData = srcDirectory.tiffImageData;
                           dst.jpegImageData = srcDirectory.jpegImageData;
                        } catch (ImageReadException e) {
                           // Read failures while building the fields surface as
                           // ImageWriteException with the original as cause, matching the method's
                           // declared exceptions.
                           throw new ImageWriteException(e.getMessage(), e);
                        }
                        // Added only after all its fields are filled, so a failure midway leaves
                        // the set without a partial directory.
                        outInputSet.addDirectory(dst);
                     }
                  }
                  return outInputSet;
               }
            }
         }
         throw new ImageReadException("Can't parse this format.");
      } finally {
         // Closes the sniffing stream on every exit, including returns and exceptions from inside
         // the parser loop.
         if (in != null) {
            try {
               in.close();
            } catch (IOException e) {
               Debug.debug(e);
            }
         }
      }
   }

}
