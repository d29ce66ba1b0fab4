/*
 * Tracks the selected item of a gallery seen through three filters: everything, images only or
 * videos only. imagePositions and videoPositions map an index within a filtered view to its index
 * in the full list, and are filled by setHiddenItems. getRealPosition uses them to translate a
 * view index to a full-list index, and the boolean setFilter moves the selection into the new
 * view. setImagesNr and setVideosNr create those lists, so they must run before setHiddenItems,
 * and calling them again empties the lists.
 */
package library;

import items.GalleryItem;

import java.util.ArrayList;
import java.util.List;

public class GalleryInfo implements Cloneable{

	// Constants
	public static final int EVERYTHING = 1;
	public static final int VIDEOS = 2;
	public static final int IMAGES = 3;

	public int filterSelected = EVERYTHING;
	/**
	 * Filter in force before the latest setFilter call; getNearestPosition reads it to know which
	 * view positionSelected currently refers to.
	 */
	private int oldFilter = EVERYTHING;
	private int positionSelected = 0;
	private int imagesNr = 0;
	private int videosNr = 0;
	private int totalItems = 0;
	private List<Integer> imagePositions = null;
	private List<Integer> videoPositions = null;
	private String header = "";

	public GalleryInfo(){
		positionSelected = 0;
	}

	public void setHeader(String header){
		this.header = header;
	}

	public String getHeader(){
		return header;
	}

	public void setPositionSelected(int position){
		positionSelected = position;
	}

	public int getPositionSelected(){
		return positionSelected;
	}

	public void setImagesNr(int images){
		imagesNr = images;
		imagePositions = new ArrayList<Integer>();
	}

	public void setVideosNr(int videos){
		videosNr = videos;
		videoPositions = new ArrayList<Integer>();
	}

	public void setItemsNr(int itemsNr){
		totalItems = itemsNr;
	}

	/**
	 * Unlike the boolean overload, this changes the view without translating positionSelected.
	 */
	public void setFilter(int value){
		oldFilter = filterSelected;
		filterSelected = value;
	}

	public void setFilter(boolean[] checkedItems){
		oldFilter = filterSelected;
		// checkedItems[0] stands for images and [1] for videos; with neither checked,
		// filterSelected is left unchanged.
		if (checkedItems[0] && checkedItems[1])
			filterSelected = EVERYTHING;
		else if (checkedItems[0])
			filterSelected = IMAGES;
		else if (checkedItems[1])
			filterSelected = VIDEOS;
		
		if(oldFilter != filterSelected)
			getNearestPosition(getPositionSelected());
	}
	
	private void getNearestPosition(int position){
		int goTo = 0;
		if(oldFilter == EVERYTHING && filterSelected == IMAGES){
			// Walks down from min(position, size - 1) to the first filtered index whose full-list
			// index is at or before position, or 0 if none is. For example, imagePositions [1, 4,
			// 6] and full position 5: index 2 maps to 6, which is past 5; index 1 maps to 4, so
			// the selection becomes 1.
			for(int i = (imagePositions.size() > position)? position : (imagePositions.size()-1) ;  i > goTo; i--)
				if(imagePositions.get(i) <= position)
					goTo = i;
		}else if(oldFilter == EVERYTHING && filterSelected == VIDEOS){
			for(int i = (videoPositions.size() > position)? position : (videoPositions.size()-1) ;  i > goTo; i--)
				if(videoPositions.get(i) <= position)
					goTo = i;
		}else if(oldFilter == IMAGES && filterSelected == EVERYTHING){
			// Going back to everything maps the filtered index straight to its full-list index, so
			// position must be within the list.
			goTo = imagePositions.get(position);
		}else if(oldFilter == VIDEOS && filterSelected == EVERYTHING){
			goTo = videoPositions.get(position);
		}
		
		setPositionSelected(goTo);
	}

	public int size(){
		if (filterSelected == IMAGES)
			return imagesNr;
		else if (filterSelected == VIDEOS)
			return videosNr;
		else
			return totalItems;
	}

	// type 1 is an image, type 2 a video
	public void setHiddenItems(int current, int type){
		// Records full-list index current under its type. A type other than image or video is
		// ignored, and so is either type until its list exists.
		if (imagePositions != null && type == GalleryItem.IMAGE)
			imagePositions.add(current);
		else if (videoPositions != null && type == GalleryItem.VIDEO)
			videoPositions.add(current);
	}

	public int getRealPosition(int position) {
		// When the filter has no list or position is past its end, the position is clamped into
		// the full list instead. For example, position 10 with 8 items returns 7, and with 0 items
		// the result is -1.
		if (filterSelected == IMAGES && imagePositions != null && imagePositions.size() > position)
			return (imagePositions != null)? imagePositions.get(position) : 0;
		else if (filterSelected == VIDEOS && videoPositions != null && videoPositions.size() > position)
			return (videoPositions != null)? videoPositions.get(position) : 0;
		else
			return (position < totalItems)? position : totalItems-1;
	}
	
	public int getRealPosition(){
		return getRealPosition(getPositionSelected());
	}

	public int getTypesNr(){
		int nr = 0;
		// Counts the non-empty media types, giving 0, 1 or 2.
		nr = (imagesNr > 0)? (nr+1) : nr;
		nr = (videosNr > 0)? (nr+1) : nr;
		return nr;
	}
	
	public CharSequence getTabTitle(int position) {
		// Tab 0 is images and tab 1 videos; a type with no items, or any other tab, gets an empty
		// title.
		switch (position) {
			case 0:
				return (imagesNr > 0)? "images" : "";
			case 1:
				return (videosNr > 0)? "videos" : "";
			default:
				return "";
		}
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone makes a shallow copy, so the clone shares the same imagePositions and
		// videoPositions lists as the original.
		return super.clone();
	}
	
}
