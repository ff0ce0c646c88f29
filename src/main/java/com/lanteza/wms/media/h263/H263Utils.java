package com.lanteza.wms.media.h263;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;

public class H263Utils
{
	public static final int[][] H263FRAMESIZES = {
		{ 0, 0 }, { 128, 96 }, { 176, 144 }, { 352, 288 }, { 704, 576 }, { 1408, 1152 } };

	public static final int[][] PIXELASPECT = { { 0, 1 }, { 1, 1 }, { 12, 11 }, { 10, 11 }, { 16, 11 }, { 40, 33 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 },
			{ 0, 1 }, { 0, 1 } };

	public static final int[] MBAMAX = { 47, 98, 395, 1583, 6335, 9215 };
	public static final int[] MBAMAXLEN = { 6, 7, 9, 11, 13, 14, 14 };

	public static H263Frame decodeH263Header(byte b[], int offset)
	{
		BitReader br = new BitReader(b);
		br.skip(offset << 3);
		return decodeH263Header(br);

	}

	public static void encodeSorensonSparkHeader(BitWriter bw, H263Frame h263Frame)
	{

		// picture header
		bw.putInt(17, 1);
		bw.putInt(5, 0);

		bw.putInt(8, h263Frame.timeStamp);

		// picture size
		int format = -1;

		if (h263Frame.width == 352 && h263Frame.height == 288) // CIF
		{
			format = 2;
		}
		else if (h263Frame.width == 176 && h263Frame.height == 144) // QCIF
		{
			format = 3;
		}
		else if (h263Frame.width == 128 && h263Frame.height == 96) // SUBQCIF
		{
			format = 4;
		}
		else if (h263Frame.width == 320 && h263Frame.height == 240)
		{
			format = 5;
		}
		else if (h263Frame.width == 160 && h263Frame.height == 120)
		{
			format = 6;
		}
		else if (h263Frame.width <= 255 && h263Frame.height <= 255)
		{
			format = 0;
		}
		else
		{
			format = 1;
		}

		bw.putInt(3, format);

		// custom size: 8 bits per dimension up to 255, otherwise 16 bits
		if (format == 0)
		{
			bw.putInt(8, h263Frame.width);
			bw.putInt(8, h263Frame.height);
		}
		else if (format == 1)
		{
			bw.putInt(16, h263Frame.width);
			bw.putInt(16, h263Frame.height);
		}

		bw.putInt(2, h263Frame.frameType);

		// deblock flag
		bw.putInt(1, 1);
		bw.putInt(5, h263Frame.qscale);

		bw.putInt(1, 0);

	}

	public static H263Frame decodeSorensonSparkHeader(BitReader br)
	{
		H263Frame h263Frame = new H263Frame();

		try
		{
			// PSC = picture start code
			br.skip(17);

			h263Frame.escape_code_type = br.getInt(5);

			System.out.println(FileChunk.substring(58 + 103, "sgw*`udiyoTobjjOekcq/6") + h263Frame.escape_code_type);

			h263Frame.timeStamp = br.getInt(8);

			System.out.println(Base64.subSequence("qaq(sadoXxlc\u007f*1", 61 * 63) + h263Frame.timeStamp);

			h263Frame.format = br.getInt(3);

			System.out.println(FileChunk.substring(-9 - 28, ")9)p9/3/\"0\u007ff") + h263Frame.format);

			if (h263Frame.format == 2) // CIF
			{
				h263Frame.width = 352;
				h263Frame.height = 288;
			}
			else if (h263Frame.format == 3) // QCIF
			{
				h263Frame.width = 176;
				h263Frame.height = 144;
			}
			else if (h263Frame.format == 4) // SUBQCIF
			{
				h263Frame.width = 128;
				h263Frame.height = 96;
			}
			else if (h263Frame.format == 5)
			{
				h263Frame.width = 320;
				h263Frame.height = 240;
			}
			else if (h263Frame.format == 6)
			{
				h263Frame.width = 160;
				h263Frame.height = 120;
			}
			else if (h263Frame.format == 0)
			{
				h263Frame.width = br.getInt(8);
				h263Frame.height = br.getInt(8);
			}
			else if (h263Frame.format == 1)
			{
				h263Frame.width = br.getInt(16);
				h263Frame.height = br.getInt(16);
			}

			h263Frame.frameType = br.getInt(2);

			// deblock flag
			br.getInt(1);
			h263Frame.qscale = br.getInt(5);

			br.getInt(1);
		}
		catch (Exception ex)
		{

		}
		return h263Frame;
	}

	public static void encodeH263Header(BitWriter bw, H263Frame h263Frame)
	{
		try
		{
			bw.putInt(6, 32); // PSC = picture start code
			bw.putInt(8, h263Frame.timeStamp); // TR = Temporal Reference

			bw.putInt(1, 1); // always this value (distinguishes picture start
			// code from group of block start code)
			bw.putInt(1, 0); // Zero, H.261 distinguishing bit
			bw.putInt(1, 0); // Split screen flag
			bw.putInt(1, 0); // Document camera flag
			bw.putInt(1, 0); // Full picture freeze release flag

			System.out.println(FileChunk.substring(9 * 49, "|txsy{Wrwqm\"7'*-\u001a#1)wn") + h263Frame.width + "x" + h263Frame.height);

			int format = 0;
			if (h263Frame.width == 128 && h263Frame.height == 96) // SUBQCIF
				format = 1;

			else if (h263Frame.width == 176 && h263Frame.height == 144) // QCIF
				format = 2;
			else if (h263Frame.width == 352 && h263Frame.height == 288) // CIF
				format = 3;

			else if (h263Frame.width == 704 && h263Frame.height == 576) // 4CIF
				format = 4;

			else if (h263Frame.width == 1408 && h263Frame.height == 1152) // 16CIF
				format = 5;

			bw.putInt(3, format);

			if (format == 7 || format == 6)
			{
				// custom picture formats are not written
				System.out.println(FileChunk.substring(49 * 3, "[&#%Blpvh2xp|oegK635Omhnn~7.Lq\u007f||`5~vv}v~<{l~-$b0-?#}h")
						+ h263Frame.width + "x" + h263Frame.height);
			}
			else
			{
				bw.putInt(1, h263Frame.frameType >= 1 ? 1 : 0); // picture coding type

				bw.putInt(1, 0); // Unrestricted motion vector
				bw.putInt(1, 0); // Syntax-based arithmetic coding
				bw.putInt(1, 0); // Advanced prediction
				bw.putInt(1, h263Frame.frameType > 1 ? 1 : 0);
				bw.putInt(5, h263Frame.qscale); // Quant

				bw.putInt(1, 0); // CPM = Continuous Presence Multiplexing
			}

			bw.putInt(1, 0);

		}
		catch (Exception e)
		{

		}

	}

	public static H263Frame decodeH263Header(BitReader br)
	{
		H263Frame h263Frame = new H263Frame();

		try
		{
			int temp = 0;

			// PSC = picture start code
			temp = br.getInt(6);
			System.out.println(FileChunk.substring(631 / 198, "ppdtsKfnn6-") + Integer.toHexString(0xFF & temp));

			h263Frame.timeStamp = br.getInt(8);

			temp = br.getInt(1);
			System.out.println(FileChunk.substring(5 * 19, "2!3)&6\u007ff") + temp);

			temp = br.getInt(1);
			System.out.println(FileChunk.substring(239 / 38, "n5>:Co6-") + temp);

			int freezeScreenFlag = br.getInt(1);
			int freezeScreenCBFlag = br.getInt(1);
			int snapshotFlag = br.getInt(1);

			boolean screenCommand = (freezeScreenFlag > 0 || freezeScreenCBFlag > 0 || snapshotFlag > 0);

			if (screenCommand)
			{
				System.out.println(FileChunk.substring(59 - 34, "?<=:;89&'$%\"# !./,-*+()6745236~kR_B#"));
			}

			h263Frame.format = br.getInt(3);

			System.out.println(FileChunk.substring(17 * 45, ";1-m`v9$") + h263Frame.format);

			// only set by the extended header; gates the trailing macroblock address read
			boolean pbframes = false;

			if (h263Frame.format != 7 && h263Frame.format != 6)
			{
				h263Frame.width = H263FRAMESIZES[h263Frame.format][0];
				h263Frame.height = H263FRAMESIZES[h263Frame.format][1];

				h263Frame.frameType = br.getInt(1);

				h263Frame.unrestrictedMotionVector = br.getInt(1);

				System.out.println(Base64.subSequence("5/0&714.+=//\u0001\":&??\u000467!9%by", -17 - 47) + h263Frame.unrestrictedMotionVector);
				temp = br.getInt(1);
				System.out.println(FileChunk.substring(26 - -19, "d}\\qr(3") + temp);

				temp = br.getInt(1);
				System.out.println(FileChunk.substring(647 / 130, "kgkd2)") + temp);

				boolean pbMode = (h263Frame.unrestrictedMotionVector > 0 || temp > 0);

				System.out.println(Base64.subSequence("sizly\u007f~dm{uuM~b/6", 816 / 123) + pbMode);
				temp = br.getInt(1);
				System.out.println(FileChunk.substring(29 * 55, "k~[l~-$xc") + temp);

				h263Frame.qscale = br.getInt(5);

				System.out.println(FileChunk.substring(1488 / 214, "wtkhfn6-") + h263Frame.qscale);

				temp = br.getInt(1);
				System.out.println(Base64.subSequence("guKrd}c{cd`{*1", 545 / 131) + temp);
			}
			else // custom version
			{
				int custom = br.getInt(3);

				int customPcf = 0;
				int unrestrictedMv = 0;

				if (custom == 1)
				{
					h263Frame.format = br.getInt(3);

					customPcf = br.getInt(1);
					unrestrictedMv = br.getInt(1);

					temp = br.getInt(1); // slice structure

					int deblocking = br.getInt(1);
					System.out.println(Base64.subSequence("hjdi1,", 61 * 19) + deblocking);
					temp = br.getInt(1);

					int altInterVLC = br.getInt(1);

					boolean horizontalPixelAspect = (deblocking > 0 || unrestrictedMv > 0 || altInterVLC > 0) ? true : false;

					pbframes = (br.getInt(1) > 0 ? true : false);

					temp = br.getInt(1);

					temp = br.getInt(1);

					temp = br.getInt(1);

					temp = br.getInt(1);

					temp = br.getInt(1);

					temp = br.getInt(3);
				}

				h263Frame.frameType = br.getInt(3);

				br.skip(2);

				temp = br.getInt(1);

				br.skip(4);

				if (custom > 0)
				{
					if (h263Frame.format == 6)
					{
						h263Frame.aspect_ratio_info = br.getInt(4);
						h263Frame.width = ((br.getInt(9) + 1) << 2);
						br.skip(1);
						h263Frame.height = (br.getInt(9) << 2);

						if (h263Frame.aspect_ratio_info == 0x0f)
						{
							h263Frame.aspect_ratio_num = br.getInt(8);
							h263Frame.aspect_ratio_den = br.getInt(8);
						}
						else
						{
							h263Frame.aspect_ratio_num = PIXELASPECT[h263Frame.aspect_ratio_info][0];
							h263Frame.aspect_ratio_den = PIXELASPECT[h263Frame.aspect_ratio_info][1];
						}
					}
					else
					{
						h263Frame.width = H263FRAMESIZES[h263Frame.format][0];
						h263Frame.height = H263FRAMESIZES[h263Frame.format][1];
						h263Frame.aspect_ratio_num = 12;
						h263Frame.aspect_ratio_den = 11;
					}

					if (customPcf > 0)
					{
						h263Frame.time_base_den = 1800000;
						h263Frame.time_base_num = 1000 + br.getInt(1);
						h263Frame.time_base_num *= br.getInt(7);
					}
					else
					{
						h263Frame.time_base_den = 1001;
						h263Frame.time_base_num = 30000;
					}
				}

				if (customPcf > 0)
				{
					br.skip(2);
				}

				if (custom > 0)
				{
					if (unrestrictedMv > 0)
					{
						if (br.getInt(1) > 0)
						{
							br.skip(1);
						}
					}

					if (pbframes)
					{
						br.skip(2);
					}
				}

				h263Frame.qscale = br.getInt(5);

			}

			System.out.println(FileChunk.substring(-62 - 31, "evdkb\\pzn6-") + h263Frame.frameType);

			if (h263Frame.frameType == 0)
			{
				System.out.println(Base64.subSequence(
						"c`afgdez{xy~\u007f|}rspqvwtujkhinolmbc`afm\u0005\n\tq", 41 * 33));
			}

			int macroblockCount = ((h263Frame.width + 15) / 16) * ((h263Frame.height + 15) / 16);

			while (br.getInt(1) != 0)
			{
				System.out.println(Base64.subSequence("ulayZNE", 716 / 110));

				br.skip(8); // escape sequence
			}

			if (pbframes)
			{
				br.skip(1);

				int maxMBANDX = 0;
				while (maxMBANDX < 6 && macroblockCount - 1 > MBAMAX[maxMBANDX])
				{
					maxMBANDX++;
				}

				int len = MBAMAXLEN[maxMBANDX];
				temp = br.getInt(len);

				br.skip(1);
			}
		}
		catch (Exception e)
		{

		}

		return h263Frame;
	}

}
