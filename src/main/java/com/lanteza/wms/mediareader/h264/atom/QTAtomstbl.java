package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

/**
Represents the content of the "stbl" (sample table) atom in the QT movie file.
*/
public class QTAtomstbl extends QTAtom
{

	/** Data Track Type for Unknown. */
	public static final int DATATRACKTYPE_UNKNOWN = 0;

	/** Data Track Type for AMF. */
	public static final int DATATRACKTYPE_AMF = 1;

	/** Data Track Type for TEXT. */
	public static final int DATATRACKTYPE_TEXT = 2;
    
	public static final int TIMETOSAMPLE_COUNT = 0;
    public static final int TIMETOSAMPLE_DURATION = 1;
	public static final int SAMPLETOCHUNK_FIRSTCHUNK = 0;
	public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;
	public static final int CTTS_COUNT = 0;
    public static final int CTTS_DURATION = 1;
    
	List<String> dataTypes = new ArrayList<String>();
	
	int frameWidth = 0;
	int frameHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
	int horizontalResolution = 0;
	int verticalResolution = 0;
	int framesPerSample = 0;
	int audioChannels = 0;
	double frameRate = 0.0;

	List<AVCCData> avccDataList = new ArrayList<AVCCData>();
	List<ESDSData> esdsDataList = new ArrayList<ESDSData>();

	QTAtomsinf sinfAtom = null;

	int aacAOT = 2; // default to LC

	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;

	IFastIntBuffer timeToSample = null;
	IFastLongBuffer syncSamples = null;
	IFastIntBuffer sampleSizes = null;
	IFastLongBuffer chunkOffsets = null;
	IFastIntBuffer sampleToChunk = null;
	IFastIntBuffer cttsValues = null;
    long sampleSize = 0;
    int dataTrackType = DATATRACKTYPE_UNKNOWN;

	/**
	Constructs a new QTAtomstbl.
	@param name the sample table name
	@param size the sample table size
	@param position the byte offset where the sample table content begins
	@param dataSize the data size for this sample table atom
	*/
    public QTAtomstbl(String name, long size, long position, long dataSize)
    {
        super(name, size, position, dataSize);
    }
	/**
	Constructs a new QTAtomstbl.
	@param atom a QTAtom
	*/
    public QTAtomstbl(QTAtom atom)
    {
        super(atom.type, atom.offset, atom.size, atom.headerSize);
    }
    
    private final boolean isAudioDataType(String dataType)
    {
    	return dataType.toLowerCase().indexOf(Base64.subSequence("",61*57)) >= 0 || dataType.toLowerCase().indexOf(FileChunk.substring(373/114,"")) >= 0;
    }
    
    private final boolean isVideoDataType(String dataType)
    {
    	return dataType.toLowerCase().indexOf(FileChunk.substring(109-37,"")) >= 0;
    }
    
    private final boolean isValidDataType(String dataType)
    {
    	return dataType.toLowerCase().indexOf(FileChunk.substring(35*31,"")) >= 0 || dataType.toLowerCase().indexOf(FileChunk.substring(21*37,"")) >= 0 || dataType.toLowerCase().indexOf(Base64.subSequence("",45*29)) >= 0;
    }
    
    private final boolean isAmfDataType(String dataType)
    {
    	return dataType.toLowerCase().indexOf(FileChunk.substring(323/71,"")) >= 0 || dataType.toLowerCase().indexOf(FileChunk.substring(540/167,"")) >= 0;
    }
    
    private final boolean isTextDataType(String dataType)
    {
    	return dataType.toLowerCase().indexOf(FileChunk.substring(502/142,"")) >= 0;
    }
    
	/**
	Adds a new data type this sample table describes.
	@param dataType the data type
	*/
    public void addDataType(String dataType)
    {
    	if (isAudioDataType(dataType))
    	{
    		validAudioFormat = true;
    	}
    	if (isVideoDataType(dataType))
    	{
    		validVideoFormat = true;
    	}
    	if (isValidDataType(dataType))
    	{
    		validDataFormat = true;
    		if(isAmfDataType(dataType))
    			dataTrackType = DATATRACKTYPE_AMF;
    		else if(isTextDataType(dataType))
    			dataTrackType = DATATRACKTYPE_TEXT;
    	}
    	dataTypes.add(dataType);
    }
    
	/**
	Gets a list of data types this sample table describes.
	@return List of data type
	*/
    public List<String> getDataTypes()
    {
        return dataTypes;
    }
    
	/**
	Indicates if the sample table contains a specific data type.
	@param dataType  name of the type
	@return true if the sample table contains the data type
	*/
    public boolean containsDataType(String dataType)
    {
        return dataTypes.contains(dataType);
    }

	/**
	Gets the video frame width in pixels.
	@return video frame width in pixels
	*/
    public int getFrameWidth()
    {
        return frameWidth;
    }
    
	/**
	Sets the video frame width in pixels.
	@param frameWidth  video frame width in pixels
	*/
    public void setFrameWidth(int frameWidth)
    {
        this.frameWidth = frameWidth;
    }

	/**
	Gets the video frame height in pixels.
	@return video frame height in pixels
	*/
    public int getFrameHeight()
    {
        return frameHeight;
    }
    
	/**
	Sets the video frame height in pixels.
	@param frameHeight  video frame height in pixels
	*/
    public void setFrameHeight(int frameHeight)
    {
        this.frameHeight = frameHeight;
    }

	/**
	Gets the number of audio frames per sample.
	@return number of audio frames per sample
	*/
    public int getFramesPerSample()
    {
        return framesPerSample;
    }
    
	/**
	Sets the number of audio frames per sample.
	@param framesPerSample the number of audio frames per sample
	*/
    public void setFramesPerSample(int framesPerSample)
    {
        this.framesPerSample = framesPerSample;
    }

	/**
	Gets the Audio Object Type (AOT) for AAC audio.
	@return Audio Object Type (AOT) for AAC audio
	*/
    public int getAacAOT()
    {
		return aacAOT;
	}

	/**
	Sets the Audio Object Type (AOT) for AAC audio.
	@param aacAOT the Audio Object Type (AOT) for AAC audio
	*/
	public void setAacAOT(int aacAOT)
    {
		this.aacAOT = aacAOT;
	}

	/**
	Gets the number of audio channels for this sample table.
	@return the number of audio channels for this sample table
	*/
	public int getAudioChannels()
    {
		return audioChannels;
	}

	/**
	Sets the number of audio channels for this sample table.
	@param channels the number of audio channels for this sample table 
	*/
	public void setAudioChannels(int channels)
    {
		this.audioChannels = channels;
	}
    
	/**
	Gets the sync (key frame) samples.
	@return the sync (key frame) samples
	*/
    public IFastLongBuffer getSyncSamples()
    {
        return syncSamples;
    }
    
	/**
	Sets the sync (key frame) samples.
	@param syncSamples the sync (key frame) samples
	*/
    public void setSyncSamples(IFastLongBuffer syncSamples)
    {
        this.syncSamples = syncSamples;
    }
    
	/**
	Gets the size (in bytes) for fixed size samples.
	@return size for fixed size samples
	*/
    public long getSampleSize()
    {
        return sampleSize;
    }
    
	/**
	Sets the size (in bytes) for fixed size samples.
	@param sampleSize the size (in bytes) for fixed size samples
	*/
    public void setSampleSize(long sampleSize)
    {
        this.sampleSize = sampleSize;
    }
    
	/**
	Gets the sizes of individual samples.
	@return array of sample sizes
	*/
    public IFastIntBuffer getSampleSizes()
    {
        return sampleSizes;
    }
    
	/**
	Sets the sizes of individual samples.
	@param sampleSizes array of sample sizes
	*/
    public void setSampleSizes(IFastIntBuffer sampleSizes)
    {
        this.sampleSizes = sampleSizes;
    }

	/**
	Gets the byte offsets for each sample chunk.
	@return array of byte offsets
	*/
    public IFastLongBuffer getChunkOffsets()
    {
        return chunkOffsets;
    }
    
	/**
	Sets the byte offsets for each sample chunk.
	@param chunkOffsets array of chunk offsets
	*/
    public void setChunkOffsets(IFastLongBuffer chunkOffsets)
    {
        this.chunkOffsets = chunkOffsets;
    }

	@Override
	public String toString()
	{
		String dataTypeStr = FileChunk.substring(8 - -41,"");
		if(dataTypes.size() > 0)
			dataTypeStr = dataTypes.get(0);
		return FileChunk.substring(92+6,"") + type + Base64.subSequence("",14+50) + offset + FileChunk.substring(29*19,"") + size + FileChunk.substring(27*11,"") + frameWidth + Base64.subSequence("",57*27) + frameHeight + Base64.subSequence("",11*47) + framesPerSample + FileChunk.substring(51-60,"") + dataTypeStr;
	}
    
    
    public IFastIntBuffer getTimeToSample()
    {
        return timeToSample;
    }
    
    public void setTimeToSample(IFastIntBuffer timeToSample)
    {
        this.timeToSample = timeToSample;
    }
    
    public IFastIntBuffer getSampleToChunk()
    {
        return sampleToChunk;
    }
    
    public void setSampleToChunk(IFastIntBuffer sampleToChunk)
    {
        this.sampleToChunk = sampleToChunk;
    }
    
    public IFastIntBuffer getCttsValues()
    {
        return this.cttsValues;
    }
    
    public void setCttsValues(IFastIntBuffer cttsValues)
    {
        this.cttsValues = cttsValues;
    }
    
    public boolean isValidDataFormat()
    {
    	return validDataFormat;
    }

    public boolean isValidVideoFormat()
    {
    	return validVideoFormat;
    }
    
    public boolean isValidAudioFormat()
    {
    	return validAudioFormat;
    }
    
    public void addAVCCData(AVCCData avccData)
    {
    	this.avccDataList.add(avccData);
    }
    
	/**
	Gets the AVCC data from the stsd atom.
	@return AVCC data from the stsd atom
	*/
    public AVCCData getAVCCData()
    {
    	return getAVCCData(0);
    }

	/**
	Gets the AVCC data from the stsd atom.
	If index is not found, looks for the next lowest index.
	@param index the index of the AVCC data to retrieve in the atom
	@return AVCC data from the stsd atom
	*/
    public AVCCData getAVCCData(int index)
    {
    	AVCCData avccData = null;
    	for(int n=index;n>=0;n--)
    	{
    		if(n < avccDataList.size())
            {
    			avccData = avccDataList.get(n);
    			if(avccData != null)
    				break;
            }
    	}
    	return avccData;
    }

    public void addESDSData(ESDSData esdsData)
    {
    	this.esdsDataList.add(esdsData);
    }
    
	/**
	Gets the ESDS data from the stsd atom.
	@return ESDS data from the stsd atom
	*/
    public ESDSData getESDSData()
    {
    	return getESDSData(0);
    }

	/**
	Gets the ESDS data from the stsd atom.
	If index is not found, looks for the next lowest index.
	@param index the index of the ESDS data to retrieve in the atom
	@return ESDS data from the stsd atom
	*/
    public ESDSData getESDSData(int index)
    {
    	ESDSData esdsData = null;
    	for(int n=index;n>=0;n--)
    	{
    		if(n < esdsDataList.size())
            {
    			esdsData = esdsDataList.get(n);
    			if(esdsData != null)
    				break;
            }
    	}
    	return esdsData;
    }

    public List<AVCCData> getAVCCDataList()
    {
    	return this.avccDataList;
    }
    
    public List<ESDSData> getESDSDataList()
    {
    	return this.esdsDataList;
    }
    
    /**
     * Returns the total sample description count from either the AVCC or ESDS list
     */
    public long getSampleDescriptionCount()
    {
    	return Math.max(avccDataList.size(), esdsDataList.size());
    	
    }
    
    /**
     * Returns the PlayReady track info of the sinf atom, or null if there is none
     * @return the PlayReady track info
     */
    public PlayReadyTrackInfo getPlayReadyTrackInfo()
    {
    	PlayReadyTrackInfo playReadyTrackInfo = null;
    	if(sinfAtom != null)
    	{
    		playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
    	}
    	return playReadyTrackInfo;
    }
    
    
    /**
     * Returns true if this stsd atom is playReadyProtected
     * @return boolean
     */
    public boolean isPlayReadyProtected()
    {
    	return getPlayReadyTrackInfo() != null;
    }
    
    /**
     * Returns the sinf atom defined in the protected stsd 
     * @return the sinf atom
     */
    public QTAtomsinf getSinfAtom()
    {
		return sinfAtom;
	}

    /**
     * Sets the sinf atom for a protected stsd atom 
     * @param sinfAtom the sinf atom
     */
	public void setSinfAtom(QTAtomsinf sinfAtom)
    {
		this.sinfAtom = sinfAtom;
		if (sinfAtom != null)
		{
	    	PlayReadyTrackInfo playReadyTrackInfo =sinfAtom.getPlayReadyTrackInfo();
	    	if (playReadyTrackInfo != null)
	    	{
	    		String dataType = playReadyTrackInfo.getDataType();
	    		boolean isValidType = false;
	    		if (isAudioDataType(dataType))
	    		{
	    			validAudioFormat = true;
	    			isValidType = true;
	    		}
	    		else if (isVideoDataType(dataType))
	    		{
	    			validVideoFormat = true;
	    			isValidType = true;
	    		}
	    		if (isValidType)
	    		{
		    		dataTypes.clear();
	    			dataTypes.add(dataType);
	    		}
	    	}
		}
	}
	/**
	@return the horizontalResolution
	*/
	public int getHorizontalResolution()
	{
		return horizontalResolution;
	}
	/**
	@param horizontalResolution the horizontalResolution to set
	*/
	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}
	/**
	@return the verticalResolution
	*/
	public int getVerticalResolution()
	{
		return verticalResolution;
	}
	/**
	@param verticalResolution the verticalResolution to set
	*/
	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate() 
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate) 
	{
		this.frameRate = frameRate;
	}
	
	public int getDataTrackType() 
	{
		return dataTrackType;
	}

}
