/*
 * Holds an ordered list of statements under a base name and keeps each statement's back-reference
 * to its builder in step with membership. addStatement sets the back-reference before appending,
 * and clear unsets it on every held statement before emptying the list. The collection getters all
 * return the same live list, not a copy.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BlockBuilder
{

    /** Base name for this block. */
    private final String name;

    /** Statements of this block. */
    private final List<Statement> statements = new ArrayList<Statement>();


    public BlockBuilder(String name)
    {
        this.name = name;
    }


    public void addStatement(Statement statement)
    {
        statement.setBlock(this);
        statements.add(statement);
    }


    public void add(Statement statement)
    {
        addStatement(statement);
    }


    public void clear()
    {
        for (Statement statement : statements)
        {
            // Unset first, so no removed statement still points at this builder.
            statement.setBlock(null);
        }
        statements.clear();
    }


    public Collection getStatements()
    {
        return statements;
    }


    public Collection instructions()
    {
        return getStatements();
    }


    public Collection build()
    {
        return getStatements();
    }


    public Collection getInstructions()
    {
        return getStatements();
    }


    /**
     * The comment text is the block's base name.
     */
    public String getComment()
    {
        return getName();
    }


    public String getName()
    {
        return name;
    }
}
