/*
 * Chooses the next book move for a game by matching the moves played so far against a fixed table
 * of opening lines and returning the legal-move index stored with the matching line. The caller
 * passes the game's move list and half-move count to pickMove. It narrows the search to the block
 * of rows for the first move played, starts at a random row in that block, and scans every row
 * once, wrapping around. It returns the first line whose prefix matches and that still has a move
 * left. The shared state is the active flag and an optional forced row, both set by start.
 * pickMove turns the book off when it finds no usable line, and the book stays off until start is
 * called again.
 */
package com.google.android.chess;

import java.util.Random;

/**
 * Holds a fixed table of opening lines and picks a book reply that continues the moves played so
 * far. Lines are grouped in contiguous blocks by first move: "e4" lines are rows 0 to 70, "d4"
 * lines are rows 71 to 139, and every other first move is in rows 140 to 170. The index bounds in
 * pickMove depend on this layout, so inserting or reordering a line means updating those bounds
 * and the matching moveIndices row.
 */
public final class OpeningBook {

    /**
     * Each row is a sequence of moves in algebraic notation from the starting position,
     * alternating white and black. Row i is paired with moveIndices[i].
     */
    private static final String[][] openingLines = new String[][] {
        new String[] { "e4", "e5", "Nf3", "Nc6", "Bc4", "Nf6", "Ng5", "d5" },
        new String[] { "e4", "e5", "Nf3", "Nc6", "Bc4", "Nf6", "Nc3", "Nxe4" },
        new String[] { "e4", "e5", "Nf3", "Nc6", "Bc4", "Bc5", "Nc3", "Nf6" },
        new String[] { "e4", "e5", "Nf3", "Nc6", "Bc4", "Bc5", "O-O", "Nf6" },
        new String[] { "e4", "e5", "Nf3", "Nc6", "Bc4", "Be7", "d4", "d6" },
        new String[] { "e4", "e5", "Nf3", "Nc6", "Bb5", "a6", "Ba4", "Nf6" },
        new String[] { "e4", "e5", "Nf3", "Nc6", "Bb5", "a6", "Bxc6", "dxc6" },
        new String[] { "e4", "e5", "Nf3", "Nc6", "Nc3", "Nf6", "Bb5", "Bb4" },
        new String[] { "e4", "e5", "Nf3", "Nc6", "Nc3", "Nf6", "Bb5", "Nd4" },
        new String[] { "e4", "e5", "Nf3", "Nc6", "Nc3", "Nf6", "d4", "exd4" },
        new String[] { "e4", "e5", "Nf3", "Nc6", "Nc3", "Bb4", "Nd5", "Nf6" },
        new String[] { "e4", "e5", "Nf3", "Nc6", "d4", "exd4", "Nxd4", "Bc5" },
        new String[] { "e4", "e5", "Nf3", "Nc6", "c3", "Nf6" },
        new String[] { "e4", "e5", "Nf3", "Nf6", "Nxe5", "d6", "Nf3", "Nxe4" },
        new String[] { "e4", "e5", "Nf3", "Nf6", "Nc3", "Bb4", "Nxe5", "O-O" },
        new String[] { "e4", "e5", "Nf3", "Nf6", "d4", "Nxe4", "Bd3", "d5" },
        new String[] { "e4", "e5", "Nf3", "Nf6", "d4", "exd4", "e5", "Ne4" },
        new String[] { "e4", "e5", "Nc3", "Nf6", "Nf3", "Nc6", "Bc4", "Bc5" },
        new String[] { "e4", "e5", "Nc3", "Nf6", "Nf3", "Nc6", "Bb5", "Bb4" },
        new String[] { "e4", "e5", "Nc3", "Nf6", "Bc4", "Nc6", "Nf3", "Bc5" },
        new String[] { "e4", "e5", "Nc3", "Nf6", "Bb5", "Bb4" },
        new String[] { "e4", "e5", "f4", "exf4", "Nf3", "Be7", "Bc4", "Nf6" },
        new String[] { "e4", "e5", "f4", "exf4", "Nf3", "Nf6", "e5", "Nh5" },
        new String[] { "e4", "e5", "f4", "exf4", "Nf3", "g5", "d4", "g4" },
        new String[] { "e4", "e5", "f4", "exf4", "Nf3", "g5", "Bc4", "g4" },
        new String[] { "e4", "e5", "f4", "exf4", "Nf3", "d5", "exd5", "Nf6" },
        new String[] { "e4", "e5", "f4", "d5", "exd5", "e4", "d4", "Nf6" },
        new String[] { "e4", "e5", "d4", "exd4", "Nf3", "Bc5", "Nxd4", "Nf6" },
        new String[] { "e4", "e5", "d4", "exd4", "c3", "dxc3", "Bc4", "cxb2" },
        new String[] { "e4", "e5", "Nf3", "d6", "d4", "f5", "Bc4", "fxe4" },
        new String[] { "e4", "e5", "Nf3", "d6", "d4", "Nf6", "Nc3", "Nbd7" },
        new String[] { "e4", "e5", "Nf3", "d6", "d4", "Nd7", "Bc4", "c6" },
        new String[] { "e4", "e6", "d4", "d5", "Nc3", "Nf6", "Bg5", "Be7" },
        new String[] { "e4", "e6", "d4", "d5", "exd5", "exd5", "Nf3", "Bd6" },
        new String[] { "e4", "e6", "d4", "d5", "e5", "c5", "c3", "Nc6" },
        new String[] { "e4", "e6", "d4", "d5", "Nc3", "dxe4", "Nxe4", "Nd7" },
        new String[] { "e4", "e6", "d4", "d5", "Nc3", "Bb4", "e5", "c5" },
        new String[] { "e4", "e6", "d4", "d5", "Nc3", "Bb4", "a3", "Bxc3+" },
        new String[] { "e4", "e6", "d4", "d5", "Nc3", "Bb4", "Bd2", "dxe4" },
        new String[] { "e4", "e6", "d4", "d5", "Nd2", "c5", "exd5", "exd5" },
        new String[] { "e4", "c6", "d4", "d5", "Nc3", "dxe4", "Nxe4", "Bf5" },
        new String[] { "e4", "c6", "Nc3", "d5", "Nf3", "Nf6", "e5", "Ne4" },
        new String[] { "e4", "c6", "c4", "d5", "exd5", "cxd5", "cxd5", "Nf6" },
        new String[] { "e4", "c6", "d3", "d5", "Nd2", "g6", "g3", "Bg7" },
        new String[] { "e4", "c6", "d4", "d5", "exd5", "cxd5", "Bd3", "Nc6" },
        new String[] { "e4", "c6", "d4", "d5", "exd5", "cxd5", "c4", "Nf6" },
        new String[] { "e4", "c5", "Nf3", "d6", "d4", "cxd4", "Nxd4", "Nf6" },
        new String[] { "e4", "c5", "Nf3", "Nc6", "d4", "cxd4", "Nxd4", "Nf6" },
        new String[] { "e4", "c5", "Nf3", "Nc6", "d4", "cxd4", "Nxd4", "g6" },
        new String[] { "e4", "c5", "Nf3", "Nc6", "d4", "cxd4", "Nxd4", "d5" },
        new String[] { "e4", "c5", "Nf3", "Nc6", "d4", "cxd4", "Nxd4", "e6" },
        new String[] { "e4", "c5", "Nf3", "Nc6", "Bb5", "g6", "O-O", "Bg7" },
        new String[] { "e4", "c5", "Nf3", "Nc6", "Bb5", "g6", "c3", "Bg7" },
        new String[] { "e4", "c5", "Nf3", "Nc6", "Nc3", "e6", "d4", "cxd4" },
        new String[] { "e4", "c5", "Nc3", "Nc6" },
        new String[] { "e4", "c5", "Nc3", "d6" },
        new String[] { "e4", "c5", "c3", "Nf6", "e5", "Nd5", "d4", "e6" },
        new String[] { "e4", "c5", "Ne2", "Nf6", "Nbc3", "d5", "exd5", "Nxd5" },
        new String[] { "e4", "c5", "d4", "cxd4", "c3", "dxc3", "Nxc3", "Nc6" },
        new String[] { "e4", "c5", "c4", "Nc6", "Nc3", "g6", "g3", "Bg7" },
        new String[] { "e4", "d5", "exd5", "Qxd5", "Nc3", "Qa5", "d4", "e5" },
        new String[] { "e4", "Nf6", "e5", "Nd5", "d4", "d6", "c4", "Nb6" },
        new String[] { "e4", "Nf6", "e5", "Nd5", "d4", "d6", "Nf3", "Bg4" },
        new String[] { "e4", "Nf6", "e5", "Nd5", "c4", "Nb6", "c5", "Nd5" },
        new String[] { "e4", "Nf6", "Nc3", "d5", "e5", "d4", "exf6", "dxc3" },
        new String[] { "e4", "d6", "d4", "Nf6", "Nc3", "g6", "f4", "Bg7" },
        new String[] { "e4", "d6", "d4", "Nf6", "Nc3", "g6", "Bg5", "h6" },
        new String[] { "e4", "Nc6", "d4", "d5", "Nc3", "dxe4", "d5", "Nb8" },
        new String[] { "e4", "g6", "d4", "Bg7" },
        new String[] { "e4", "b6", "d4", "Bb7" },
        new String[] { "e4", "d6", "d4", "f5", "Nc3", "Nf6", "Bd3", "Nc6" },
        new String[] { "d4", "d5", "c4", "e6", "Nc3", "Nf6", "Bg5", "Be7" },
        new String[] { "d4", "d5", "c4", "e6", "Nc3", "Nf6", "Bg5", "Nbd7" },
        new String[] { "d4", "d5", "c4", "e6", "Nc3", "Nf6", "Bg5", "c5" },
        new String[] { "d4", "d5", "c4", "e6", "Nc3", "Nf6", "Nf3", "c5" },
        new String[] { "d4", "d5", "c4", "e6", "Nf3", "Nf6", "Bg5", "Bb4+" }, 
        new String[] { "d4", "d5", "c4", "c6", "Nf3", "Nf6", "Nc3", "dxc4" }, 
        new String[] { "d4", "d5", "c4", "c6", "Nf3", "Nf6", "Nc3", "e6" }, 
        new String[] { "d4", "d5", "c4", "c6", "Nf3", "Nf6", "cxd5", "cxd5" }, 
        new String[] { "d4", "d5", "c4", "c6", "Nf3", "Nf6", "e3", "g6" }, 
        new String[] { "d4", "d5", "c4", "c6", "Nf3", "Nf6", "e3", "Bf5" }, 
        new String[] { "d4", "d5", "c4", "c6", "Nc3", "dxc4", "e3", "b5" }, 
        new String[] { "d4", "d5", "c4", "e6", "Nc3", "c6", "e4", "dxe4" }, 
        new String[] { "d4", "d5", "c4", "e6", "Nc3", "c6", "Nf3", "dxc4" }, 
        new String[] { "d4", "d5", "c4", "e6", "Nc3", "c5", "cxd5", "exd5" }, 
        new String[] { "d4", "d5", "c4", "e6", "Nf3", "c5", "cxd5", "exd5" }, 
        new String[] { "d4", "d5", "c4", "c5" }, 
        new String[] { "d4", "d5", "c4", "Nf6", "cxd5", "Nxd5", "Nf3", "Bf5" }, 
        new String[] { "d4", "d5", "c4", "Nc6", "Nf3", "Bg4", "cxd5", "Bxf3" }, 
        new String[] { "d4", "d5", "c4", "e6", "Nc3", "a6", "c5", "Nc6" }, 
        new String[] { "d4", "d5", "c4", "e5", "dxe5", "d4", "Nf3", "Nc6" }, 
        new String[] { "d4", "d5", "c4", "e5", "dxe5", "d4", "e3", "Bb4+", "Bd2", "dxe3", "fxe3" }, 
        new String[] { "d4", "d5", "c4", "e5", "cxd5", "Qxd5" }, 
        new String[] { "d4", "d5", "c4", "dxc4", "Nf3", "Nf6", "e3", "e6" }, 
        new String[] { "d4", "d5", "c4", "dxc4", "Nf3", "a6", "e3", "Bg4" }, 
        new String[] { "d4", "d5", "c4", "dxc4", "e3", "Nf6", "Bxc4", "g6" }, 
        new String[] { "d4", "d5", "Nf3", "Nf6", "e3", "Bf5", "Bd3", "e6" }, 
        new String[] { "d4", "d5", "e3", "Nf6" }, 
        new String[] { "d4", "d5", "e4", "dxe4", "Nc3", "Nf6", "f3", "exf3" }, 
        new String[] { "d4", "d5", "e4", "e6" }, 
        new String[] { "d4", "d5", "Nc3", "Nf6", "Bg5", "c5", "Bxf6", "gxf6" }, 
        new String[] { "d4", "d5", "Nc3", "Nf6", "Bg5", "g6" }, 
        new String[] { "d4", "d5", "Nc3", "Nf6", "f3", "Bf5", "Bg5", "Nbd7" }, 
        new String[] { "d4", "Nf6", "c4", "e6", "g3", "d5", "Bg2", "dxc4" }, 
        new String[] { "d4", "Nf6", "c4", "e6", "g3", "d5", "Nf3", "Be7" }, 
        new String[] { "d4", "Nf6", "c4", "e6", "g3", "Bb4+", "Nd2", "c5" }, 
        new String[] { "d4", "f5", "c4", "e6", "g3", "Nf6", "Bg2", "Be7" }, 
        new String[] { "d4", "f5", "g3", "g6", "Bg2", "Bg7" }, 
        new String[] { "d4", "f5", "Nf3", "Nf6", "g3", "g6" }, 
        new String[] { "d4", "f5", "e4", "fxe4", "Nc3", "Nf6", "f3", "exf3" }, 
        new String[] { "d4", "Nf6", "c4", "e5", "dxe5", "Ng4", "Bf4", "Nc6" }, 
        new String[] { "d4", "Nf6", "c4", "e6", "Nf3", "c5", "d5", "b5" }, 
        new String[] { "d4", "Nf6", "c4", "d6", "Nc3", "e5", "dxe5", "dxe5" }, 
        new String[] { "d4", "Nf6", "c4", "d6", "Nc3", "e5", "Nf3", "Nbd7" }, 
        new String[] { "d4", "Nf6", "c4", "g6", "Nc3", "Bg7", "e4", "d6" }, 
        new String[] { "d4", "Nf6", "c4", "g6", "g3", "Bg7", "Bg2", "d5" }, 
        new String[] { "d4", "Nf6", "Nf3", "g6", "g3", "Bg7", "Bg2", "O-O" }, 
        new String[] { "d4", "Nf6", "c4", "g6", "Nc3", "d5", "cxd5", "Nxd5" }, 
        new String[] { "d4", "Nf6", "c4", "g6", "Nc3", "d5", "Nf3", "Bg7" }, 
        new String[] { "d4", "Nf6", "c4", "g6", "Nc3", "d5", "Bf4", "Bg7" }, 
        new String[] { "d4", "Nf6", "c4", "g6", "f3", "d5", "cxd5", "Nxd5" }, 
        new String[] { "d4", "Nf6", "c4", "e6", "Nf3", "b6", "g3", "Bb7" }, 
        new String[] { "d4", "Nf6", "c4", "e6", "Nc3", "Bb4", "e3", "c5" }, 
        new String[] { "d4", "Nf6", "c4", "e6", "Nf3", "Bb4+", "Bd2", "Bxd2+" }, 
        new String[] { "d4", "Nf6", "c4", "e6", "Nf3", "Bb4+", "Bd2", "c5" }, 
        new String[] { "d4", "Nf6", "c4", "e6", "Nf3", "Bb4+", "Nbd2", "d5" }, 
        new String[] { "d4", "Nf6", "c4", "e6", "Nf3", "Bb4+", "Nc3", "c5" }, 
        new String[] { "d4", "Nf6", "Bg5", "g6", "Nd2", "Bg7", "e4", "d6" }, 
        new String[] { "d4", "Nf6", "c4", "e6", "Bg5", "Bb4+", "Nd2", "h6" }, 
        new String[] { "d4", "Nf6", "Nf3", "g6", "Bf4", "Bg7", "h3", "d6" }, 
        new String[] { "d4", "Nf6", "Nf3", "g6", "Bf4", "Bg7", "e3", "O-O" }, 
        new String[] { "d4", "b5", "e4", "Bb7", "Bd3", "f5", "exf5", "Bxg2" }, 
        new String[] { "d4", "c5", "d5", "e5", "e4", "d6" }, 
        new String[] { "d4", "Nf6", "c4", "c5", "d5", "e5", "Nc3", "d6" }, 
        new String[] { "d4", "e5", "dxe5", "Nc6", "Nf3", "Qe7", "Bg5", "Qb4+" }, 
        new String[] { "d4", "e6", "c4", "Bb4+", "Nc3", "c6", "Qb3", "Qe7" }, 
        new String[] { "d4", "e6", "c4", "Bb4+", "Bd2", "Qe7", "e4", "d5" }, 
        new String[] { "d4", "Nf6", "c4", "c5", "d5", "b5", "cxb5", "a6" }, 
        new String[] { "d4", "Nf6", "f4", "g6", "Nf3", "Bg7", "e3", "O-O" }, 
        new String[] { "d4", "Nf6", "Bg5", "e6", "e4", "h6", "Bxf6", "Qxf6" }, 
        new String[] { "Nf3", "Nf6", "c4", "g6", "g3", "Bg7", "Bg2", "O-O" }, 
        new String[] { "Nf3", "Nf6", "b3", "g6", "Bb2", "Bg7", "e3", "d6" }, 
        new String[] { "Nf3", "Nf6", "g3", "d5", "Bg2", "Bf5" }, 
        new String[] { "Nf3", "d5", "g3", "e6", "Bg2", "Nf6", "O-O", "c5" }, 
        new String[] { "c4", "e5", "Nc3", "Nf6", "Nf3", "Nc6", "d4", "exd4" }, 
        new String[] { "c4", "e5", "Nc3", "Nf6", "Nf3", "Nc6", "d4", "e4" }, 
        new String[] { "c4", "e5", "Nf3", "e4", "Nd4", "Nc6", "e3", "Nxd4" }, 
        new String[] { "c4", "c5", "Nf3", "Nf6", "d4", "cxd4", "Nxd4", "e6" }, 
        new String[] { "c4", "c5", "Nc3", "Nf6", "Nf3", "d5", "cxd5", "Nxd5" }, 
        new String[] { "c4", "c5", "Nf3", "Nf6", "Nc3", "e6" }, 
        new String[] { "b4", "d5", "Nf3", "Nf6", "e3", "g6", "c4", "Bg7" }, 
        new String[] { "b4", "e5", "Bb2", "Bxb4", "Bxe5", "Nf6" }, 
        new String[] { "Nf3", "Nf6", "b4", "e6" }, 
        new String[] { "c4", "c5", "Nc3", "Nc6", "g3", "g6", "Bg2", "Bg7" }, 
        new String[] { "g4", "d5", "h3", "e5", "Bg2", "c6" }, 
        new String[] { "b3", "e5", "Bb2", "Nc6", "e3", "d5", "Bb5", "Bd6" }, 
        new String[] { "a3", "e5" }, 
        new String[] { "a4", "e5" }, 
        new String[] { "c3", "e5" }, 
        new String[] { "d3", "e5", "e4", "Nf6", "Nf3", "Nc6" }, 
        new String[] { "d3", "d5", "e4", "dxe4", "dxe4", "Qxd1+" }, 
        new String[] { "e3", "e5", "d4", "exd4", "exd4", "Nf6" }, 
        new String[] { "e3", "d5", "d4", "Nc6", "Nc3", "Nf6" }, 
        new String[] { "f3", "e5" }, 
        new String[] { "f4", "e6" }, 
        new String[] { "g3", "e5" }, 
        new String[] { "h3", "e5" }, 
        new String[] { "h4", "e5" }, 
        new String[] { "Na3", "e5" }, 
        new String[] { "Nc3", "e5" }, 
        new String[] { "Nh3", "e5" }, 
        };

    /**
     * moveIndices[i][k] is the index of openingLines[i][k] among the legal moves of its position,
     * as pickMove returns it, so each row must be exactly as long as the line it pairs with. Rows
     * sharing a prefix repeat the same values for the shared moves. For example, every row whose
     * line starts with "e4" begins with 6, and every row whose line starts with "d4" begins with 8.
     */
    private static final byte[][] moveIndices = new byte[][] {
            new byte[] { 6, 10, 15, 13, 20, 2, 10, 13 }, 
            new byte[] { 6, 10, 15, 13, 20, 2, 31, 0 }, 
            new byte[] { 6, 10, 15, 13, 20, 5, 31, 3 }, 
            new byte[] { 6, 10, 15, 13, 20, 5, 27, 3 }, 
            new byte[] { 6, 10, 15, 13, 20, 7, 18, 21 }, 
            new byte[] { 6, 10, 15, 13, 19, 24, 7, 2 }, 
            new byte[] { 6, 10, 15, 13, 19, 24, 0, 0 }, 
            new byte[] { 6, 10, 15, 13, 25, 2, 22, 3 }, 
            new byte[] { 6, 10, 15, 13, 25, 2, 22, 26 }, 
            new byte[] { 6, 10, 15, 13, 25, 2, 14, 2 }, 
            new byte[] { 6, 10, 15, 13, 25, 4, 5, 3 }, 
            new byte[] { 6, 10, 15, 13, 9, 1, 0, 6 }, 
            new byte[] { 6, 10, 15, 13, 12, 2 }, 
            new byte[] { 6, 10, 15, 2, 0, 16, 7, 0 }, 
            new byte[] { 6, 10, 15, 2, 25, 3, 0, 4 }, 
            new byte[] { 6, 10, 15, 2, 9, 0, 21, 21 }, 
            new byte[] { 6, 10, 15, 2, 9, 1, 2, 26 }, 
            new byte[] { 6, 10, 27, 2, 18, 9, 23, 4 }, 
            new byte[] { 6, 10, 27, 2, 18, 9, 22, 3 }, 
            new byte[] { 6, 10, 27, 2, 22, 9, 27, 4 }, 
            new byte[] { 6, 10, 27, 2, 21, 3 }, 
            new byte[] { 6, 10, 4, 0, 14, 8, 21, 2 }, 
            new byte[] { 6, 10, 4, 0, 14, 3, 0, 23 }, 
            new byte[] { 6, 10, 4, 0, 14, 17, 10, 27 }, 
            new byte[] { 6, 10, 4, 0, 14, 17, 21, 27 }, 
            new byte[] { 6, 10, 4, 0, 14, 21, 0, 5 }, 
            new byte[] { 6, 10, 4, 22, 1, 38, 7, 6 }, 
            new byte[] { 6, 10, 6, 0, 15, 5, 0, 4 }, 
            new byte[] { 6, 10, 6, 0, 9, 0, 19, 0 }, 
            new byte[] { 6, 10, 15, 22, 10, 24, 21, 0 }, 
            new byte[] { 6, 10, 15, 22, 10, 3, 33, 13 }, 
            new byte[] { 6, 10, 15, 22, 10, 17, 20, 22 }, 
            new byte[] { 6, 11, 7, 21, 35, 3, 34, 7 }, 
            new byte[] { 6, 11, 7, 21, 0, 1, 15, 7 }, 
            new byte[] { 6, 11, 7, 21, 2, 26, 9, 19 }, 
            new byte[] { 6, 11, 7, 21, 35, 0, 0, 19 }, 
            new byte[] { 6, 11, 7, 21, 35, 5, 2, 23 }, 
            new byte[] { 6, 11, 7, 21, 35, 5, 11, 1 }, 
            new byte[] { 6, 11, 7, 21, 35, 5, 31, 0 }, 
            new byte[] { 6, 11, 7, 21, 37, 27, 0, 1 }, 
            new byte[] { 6, 15, 7, 14, 35, 0, 0, 12 }, 
            new byte[] { 6, 15, 28, 14, 20, 2, 2, 27 }, 
            new byte[] { 6, 15, 9, 14, 0, 1, 0, 2 }, 
            new byte[] { 6, 15, 8, 14, 33, 19, 6, 4 }, 
            new byte[] { 6, 15, 7, 14, 0, 1, 18, 14 }, 
            new byte[] { 6, 15, 7, 14, 0, 1, 7, 3 }, 
            new byte[] { 6, 14, 16, 16, 11, 0, 0, 2 }, 
            new byte[] { 6, 14, 16, 5, 10, 1, 0, 3 }, 
            new byte[] { 6, 14, 16, 5, 10, 1, 0, 10 }, 
            new byte[] { 6, 14, 16, 5, 10, 1, 0, 15 }, 
            new byte[] { 6, 14, 16, 5, 10, 1, 0, 14 }, 
            new byte[] { 6, 14, 16, 5, 20, 9, 27, 3 }, 
            new byte[] { 6, 14, 16, 5, 20, 9, 20, 3 }, 
            new byte[] { 6, 14, 16, 5, 26, 13, 15, 1 }, 
            new byte[] { 6, 14, 28, 5 }, 
            new byte[] { 6, 14, 28, 16 }, 
            new byte[] { 6, 14, 10, 1, 0, 19, 8, 14 }, 
            new byte[] { 6, 14, 17, 1, 21, 13, 0, 1 }, 
            new byte[] { 6, 14, 7, 0, 9, 0, 2, 5 }, 
            new byte[] { 6, 14, 9, 5, 26, 9, 9, 3 }, 
            new byte[] { 6, 12, 0, 0, 27, 38, 13, 21 }, 
            new byte[] { 6, 1, 0, 18, 7, 10, 9, 26 }, 
            new byte[] { 6, 1, 0, 18, 7, 10, 16, 5 }, 
            new byte[] { 6, 1, 0, 18, 9, 18, 1, 15 }, 
            new byte[] { 6, 1, 28, 10, 3, 28, 0, 2 }, 
            new byte[] { 6, 13, 8, 1, 35, 15, 12, 3 }, 
            new byte[] { 6, 13, 8, 1, 35, 15, 34, 15 }, 
            new byte[] { 6, 2, 7, 12, 35, 1, 1, 24 }, 
            new byte[] { 6, 7, 7, 3 }, 
            new byte[] { 6, 17, 7, 3 }, 
            new byte[] { 6, 13, 8, 16, 36, 2, 25, 9 }, 
            new byte[] { 8, 12, 8, 21, 27, 3, 28, 6 }, 
            new byte[] { 8, 12, 8, 21, 27, 3, 28, 13 }, 
            new byte[] { 8, 12, 8, 21, 27, 3, 28, 19 }, 
            new byte[] { 8, 12, 8, 21, 27, 3, 21, 20 }, 
            new byte[] { 8, 12, 8, 21, 16, 4, 25, 1 }, 
            new byte[] { 8, 12, 8, 23, 15, 3, 29, 0 }, 
            new byte[] { 8, 12, 8, 23, 15, 3, 29, 20 }, 
            new byte[] { 8, 12, 8, 23, 15, 3, 0, 2 }, 
            new byte[] { 8, 12, 8, 23, 15, 3, 12, 18 }, 
            new byte[] { 8, 12, 8, 23, 15, 3, 12, 10 }, 
            new byte[] { 8, 12, 8, 23, 27, 0, 13, 25 }, 
            new byte[] { 8, 12, 8, 21, 27, 28, 13, 0 }, 
            new byte[] { 8, 12, 8, 21, 27, 28, 20, 0 }, 
            new byte[] { 8, 12, 8, 21, 27, 27, 1, 1 }, 
            new byte[] { 8, 12, 8, 21, 16, 27, 1, 1 }, 
            new byte[] { 8, 12, 8, 22 }, 
            new byte[] { 8, 12, 8, 2, 0, 1, 14, 6 }, 
            new byte[] { 8, 12, 8, 12, 15, 8, 0, 2 }, 
            new byte[] { 8, 12, 8, 21, 27, 32, 3, 16 }, 
            new byte[] { 8, 12, 8, 20, 0, 37, 17, 23 }, 
            new byte[] { 8, 12, 8, 20, 0, 37, 11, 1, 2, 0, 0 }, 
            new byte[] { 8, 12, 8, 20, 1, 0 }, 
            new byte[] { 8, 12, 8, 0, 15, 2, 12, 19 }, 
            new byte[] { 8, 12, 8, 0, 15, 28, 12, 8 }, 
            new byte[] { 8, 12, 8, 0, 9, 2, 0, 17 }, 
            new byte[] { 8, 12, 15, 1, 10, 6, 20, 14 }, 
            new byte[] { 8, 12, 7, 1 }, 
            new byte[] { 8, 12, 6, 0, 34, 2, 13, 1 }, 
            new byte[] { 8, 12, 6, 21 }, 
            new byte[] { 8, 12, 24, 1, 23, 17, 0, 0 }, 
            new byte[] { 8, 12, 24, 1, 23, 14 }, 
            new byte[] { 8, 12, 24, 1, 10, 6, 22, 6 }, 
            new byte[] { 8, 1, 9, 8, 5, 14, 17, 0 }, 
            new byte[] { 8, 1, 9, 8, 5, 14, 15, 6 }, 
            new byte[] { 8, 1, 9, 8, 5, 0, 3, 15 }, 
            new byte[] { 8, 8, 9, 10, 5, 3, 16, 5 }, 
            new byte[] { 8, 8, 4, 8, 17, 3 }, 
            new byte[] { 8, 8, 16, 1, 9, 7 }, 
            new byte[] { 8, 8, 7, 0, 34, 1, 13, 0 }, 
            new byte[] { 8, 1, 9, 7, 0, 25, 27, 14 }, 
            new byte[] { 8, 1, 9, 8, 15, 16, 1, 17 }, 
            new byte[] { 8, 1, 9, 10, 27, 15, 0, 0 }, 
            new byte[] { 8, 1, 9, 10, 27, 15, 22, 12 }, 
            new byte[] { 8, 1, 9, 6, 27, 2, 13, 14 }, 
            new byte[] { 8, 1, 9, 6, 5, 2, 16, 12 }, 
            new byte[] { 8, 1, 16, 6, 9, 2, 19, 2 }, 
            new byte[] { 8, 1, 9, 6, 27, 9, 0, 1 }, 
            new byte[] { 8, 1, 9, 6, 27, 9, 21, 3 }, 
            new byte[] { 8, 1, 9, 6, 27, 9, 29, 3 }, 
            new byte[] { 8, 1, 9, 6, 7, 9, 0, 1 }, 
            new byte[] { 8, 1, 9, 8, 15, 19, 10, 9 }, 
            new byte[] { 8, 1, 9, 8, 27, 2, 9, 15 }, 
            new byte[] { 8, 1, 9, 8, 15, 0, 2, 0 }, 
            new byte[] { 8, 1, 9, 8, 15, 0, 2, 15 }, 
            new byte[] { 8, 1, 9, 8, 15, 0, 4, 13 }, 
            new byte[] { 8, 1, 9, 8, 15, 0, 3, 15 }, 
            new byte[] { 8, 1, 21, 5, 30, 2, 12, 14 }, 
            new byte[] { 8, 1, 9, 8, 23, 0, 3, 10 }, 
            new byte[] { 8, 1, 16, 6, 24, 2, 16, 13 }, 
            new byte[] { 8, 1, 16, 6, 24, 2, 20, 2 }, 
            new byte[] { 8, 16, 7, 3, 19, 10, 0, 0 }, 
            new byte[] { 8, 14, 1, 13, 8, 21 }, 
            new byte[] { 8, 1, 9, 11, 1, 11, 28, 15 }, 
            new byte[] { 8, 10, 0, 13, 17, 13, 27, 3 }, 
            new byte[] { 8, 11, 9, 0, 2, 21, 19, 9 }, 
            new byte[] { 8, 11, 9, 0, 1, 9, 9, 20 }, 
            new byte[] { 8, 1, 9, 11, 1, 14, 0, 17 }, 
            new byte[] { 8, 1, 5, 6, 15, 2, 12, 2 }, 
            new byte[] { 8, 1, 21, 7, 14, 12, 1, 0 }, 
            new byte[] { 17, 1, 13, 6, 9, 2, 19, 2 }, 
            new byte[] { 17, 1, 16, 6, 20, 2, 12, 13 }, 
            new byte[] { 17, 1, 8, 9, 20, 6 }, 
            new byte[] { 17, 12, 8, 20, 20, 2, 22, 19 }, 
            new byte[] { 10, 10, 20, 2, 21, 8, 17, 1 }, 
            new byte[] { 10, 10, 20, 2, 21, 8, 17, 30 }, 
            new byte[] { 10, 10, 16, 29, 4, 13, 14, 0 }, 
            new byte[] { 10, 14, 15, 1, 11, 0, 0, 11 }, 
            new byte[] { 10, 14, 19, 1, 20, 12, 0, 1 }, 
            new byte[] { 10, 14, 15, 1, 21, 11 }, 
            new byte[] { 12, 12, 16, 1, 11, 15, 14, 3 }, 
            new byte[] { 12, 10, 18, 0, 0, 3 }, 
            new byte[] { 17, 1, 15, 8 }, 
            new byte[] { 10, 14, 19, 5, 8, 9, 21, 3 }, 
            new byte[] { 2, 12, 2, 18, 16, 30 }, 
            new byte[] { 13, 10, 18, 13, 9, 20, 23, 6 }, 
            new byte[] { 15, 10 }, 
            new byte[] { 14, 10 }, 
            new byte[] { 11, 10 }, 
            new byte[] { 9, 10, 7, 3, 14, 9 }, 
            new byte[] { 9, 12, 7, 0, 0, 0 }, 
            new byte[] { 7, 10, 7, 0, 0, 4 }, 
            new byte[] { 7, 12, 8, 11, 30, 2 }, 
            new byte[] { 5, 10 }, 
            new byte[] { 4, 11 }, 
            new byte[] { 3, 10 }, 
            new byte[] { 1, 10 }, 
            new byte[] { 0, 10 }, 
            new byte[] { 19, 10 }, 
            new byte[] { 18, 10 }, 
            new byte[] { 16, 10 }, 
    };
    
    /**
     * Gates pickMove: while false, every call returns -1 at once. It is set by start and cleared
     * by switchOff, which pickMove also calls on any failed lookup.
     */
    private boolean active;

    /**
     * Row of openingLines that pickMove must follow, or a negative value for a free choice among
     * the rows for the first move. A nonnegative value must be a real row (0 to 170), or pickMove
     * throws when it reads that row.
     */
    private int forcedIndex;

    /**
     * Supplies the random starting row for each search. If it is null, the first pickMove call
     * switches the book off and returns -1.
     */
    private final Random random;

    /**
     * Receives the random source from the caller, so the same seed sequence repeats the same book
     * choices.
     */
    public OpeningBook(Random random) {
        this.random = random;
        // Passing -1 leaves a new book active and free to choose any line, with no forced row.
        start(-1);
    }

    /**
     * Number of half-moves in the given row. pickMove uses it to skip lines that have no move
     * after the current position.
     */
    private final int lineLength(int index) {
        // No bounds check here, so a row outside openingLines throws
        // ArrayIndexOutOfBoundsException to the caller.
        return openingLines[index].length;
    }

    /**
     * Returns the legal-move index of the next move of a randomly chosen line whose first
     * nmoves entries equal moves[0] through moves[nmoves - 1]. Returns -1 if no such line exists,
     * and in that case the book is also switched off. nmoves counts half-moves already played and
     * must not be negative; a negative count reaches moveIndices[row][nmoves] and throws.
     */
    public final int pickMove(String[] moves, int nmoves) {
        // Any of these conditions also switches the book off, so one bad call disables later
        // lookups until start runs again. The nmoves > moves.length test keeps the prefix loop
        // below from reading past the end of moves. The two table checks cannot fail for these
        // static final arrays.
        if (!active || moves == null || nmoves > moves.length 
                || random == null || openingLines == null || moveIndices == null) {
            // Turned off before returning, so the caller's later calls also get -1 without
            // searching.
            switchOff();
            return -1;
        }

        // First row to search, inclusive.
        int start;
        // Last row to search, inclusive. It must be at least start for nextInt to get a positive
        // bound.
        int stop;

        // Restrict the search to the block of lines sharing the first move played.
        if (forcedIndex >= 0) {
            // A one-row range gives rowCount = 1, so nextInt(1) returns 0 and only the forced line
            // is tested. If the game has left that line, or the line has run out, the book is
            // turned off.
            stop = start = forcedIndex;
        } else if (nmoves == 0) {
            // Tested before moves[0] is read, so an empty moves array is accepted when nmoves is
            // 0.
            start = 0;
            // Rows 0 to 153 hold all e4 rows (71), all d4 rows (69), and from the other block 5
            // Nf3 rows, 7 c4 rows and 2 b4 rows. That is 154 rows in all. With nmoves 0 the prefix
            // loop compares nothing and every line is long enough, so the random row itself is
            // returned. With a uniform Random, "e4" is picked with chance 71/154 and "b4" with
            // 2/154.
            stop = 153;
        } else if (moves[0] == null) {
            // Reached only when nmoves is at least 1, and then moves.length is at least 1, so
            // moves[0] exists. A null first move cannot be placed in a block, so the book turns
            // off.
            switchOff();
            // -1 tells the caller the book has no move to offer.
            return -1;
        } else if (moves[0].equals("e4")) {
            // Gives rowCount 71. For example, after "e4", "e5", "Nf3" (nmoves 3), only rows whose
            // first three entries match are kept, and entry 3 of the first such row the scan
            // reaches is returned.
            start = 0;
            // Must match the last "e4" row. A new "e4" line added past this bound is never
            // searched.
            stop = 70;
        } else if (moves[0].equals("d4")) {
            // Gives rowCount 69, with the random start somewhere from 71 to 139.
            start = 71;
            // Must match the last "d4" row.
            stop = 139;
        } else {
            // Any other first move searches rows 140 to 170, so rowCount is 31. A first move that
            // starts none of these rows scans all 31, finds no match and turns the book off.
            start = 140;
            // Must be the last row of openingLines. A higher bound would make lineLength throw.
            stop = 170;
        }

        // Both bounds are inclusive. For example, rows 71 to 139 give rowCount = 69.
        int rowCount = stop + 1 - start;
        // nextInt(rowCount) gives 0 to rowCount - 1, so row starts inside the inclusive range. For
        // example, block 140 to 170 with nextInt returning 25 starts at row 165.
        int row = random.nextInt(rowCount) + start;
        // Declared outside the prefix loop so its value after the loop shows whether all nmoves
        // entries matched.
        int j;

        // Runs exactly rowCount times and advances row once per pass, so each row in the range is
        // tried once. From row 165 in block 140 to 170 the order is 165 to 170, then 140 to 164.
        // The first usable line in that order is returned.
        for (int i = 0; i < rowCount; i++) {
            // Wraps past the last row back to the first, so a random start late in the block still
            // reaches the earlier rows.
            if (row > stop)
                row = start;
            
            // A line with no more entries than moves played has no next book move. For example,
            // "a3", "e5" has length 2, so after two half-moves it is skipped even though it
            // matches.
            if (lineLength(row) > nmoves) {
                
                // Indexing line at j < nmoves is safe because the test above guarantees the line
                // is longer than nmoves.
                String[] line = openingLines[row];
                // Compares the played moves with the line's prefix entry by entry. A null entry in
                // moves never equals a line entry, so it counts as a mismatch rather than
                // throwing.
                for (j = 0; j < nmoves; j++)
                    if (!line[j].equals(moves[j]))
                        break;
                // j is below nmoves only when the loop broke on a mismatch. If all nmoves entries
                // matched, j equals nmoves and the row is used.
                if (j < nmoves) {
                    // Needed here because continue skips the increment at the end of the loop.
                    // Without it the same row would be tested again and the other rows never
                    // reached.
                    row++;
                    continue;
                }
                // The line is read at position nmoves, which is the book's next move. This relies
                // on moveIndices[row] being as long as openingLines[row].
                return moveIndices[row][nmoves];
            }

            // Advances past a line that was too short, keeping the one-step-per-pass order that
            // the wraparound test relies on.
            row++;
        }

        // Every row in the range was too short or diverged from the played moves, so the game has
        // left the book. Turning the book off spares later calls the search until start resets it.
        switchOff();
        // Same result as the guard failures above, so the caller cannot tell an out-of-book
        // position from bad input.
        return -1;
    }

    /**
     * Leaves forcedIndex unchanged. Only start clears or replaces it.
     */
    public final void switchOff() {
        // The only effect is that pickMove returns -1 until the next start.
        active = false;
    }

    /**
     * Turns the book back on after switchOff and sets which row to follow: a negative index lets
     * pickMove choose among the rows for the first move, and a row number forces that one line.
     * The index is not checked here, so a row number past 170 throws later inside pickMove.
     */
    public final void start(int index) {
        // Set together with forcedIndex so that a single call fully resets the book for a new
        // game.
        active = true;
        // Stays in force for every later pickMove call, and is replaced only by another start.
        forcedIndex = index;
    }
}
