package de.branotor.libs.snakeyaml.comments;

/**
 * Kinds of comment tracked; BLANK_LINE stands for one or more empty lines.
 */
public enum CommentType {
    /**
     * some blank(empty) lines
     */
    BLANK_LINE, BLOCK, IN_LINE
}
