package com.sydanor.pdf.viewer;

public class TileCache{
	/**
	 * The cache holds at most 8 tiles, ordered oldest first.
	 */
	private static final int CAPACITY = 8;
	private final Tile[] tiles = new Tile[CAPACITY];
	private int size;

	private int indexOf(Tile tile){
		for(int i=0;i<CAPACITY;i++){
			// Tiles are matched by identity, not equals.
			if(tile == tiles[i]){
				return i;
			}
		}
		return -1;
	}

	private boolean isFull(){
		return this.size >= CAPACITY;
	}

	public Tile put(Tile tile){
		int index = -1;
		if(!isFull() && indexOf(tile) == -1){
			// Room left: append the new tile.
			tiles[size] = tile;
			size++;
		}else if(isFull() && indexOf(tile) == -1){
			// Full: drop the oldest tile and append the new one.
			for(int i=0;i<size -1;i++){
				tiles[i] = tiles[i+1];
			}
			tiles[size-1] = tile;
		}else{
			// Already cached: move it to the end.
			index = indexOf(tile);
			for(int i=index;i<size -1;i++){
				tiles[i] = tiles[i+1];
			}
			tiles[size-1] = tile;
		}

		// Null for a new tile; for a cached one, whatever tile now sits at its old position.
		return (-1 == index ? null : tiles[index]);
	}
	
	public Tile[] getTiles() {
		return tiles;
	}
}
