package beldetia.naming.n2s.lex;

import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.lex.data.AtomLocant;
import beldetia.naming.n2s.lex.data.BracketToken;
import beldetia.naming.n2s.lex.data.EndingToken;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Separator;
import beldetia.naming.n2s.lex.data.StereoNumber;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.StructureToken;
import beldetia.naming.n2s.lex.data.Token;

import java.util.ArrayList;

/**
 *
 * @see PreLexer
 */
public class PostLexer
{

    /**
     * Middle step between lexing and syntax analysing
     * Operations:
     * - tokens marked by [IGNORE] are removed
     * - a number locant list followed by a space and a matching locant list is merged with it;
     *   a space after a number locant list otherwise becomes a dash, and a dash is inserted before a string
     * - a locant list directly before a bracket gets a dash between them
     * - "benz" four tokens before an [ANNULENE] token is replaced by "benzo"
     * - a single number, a separator and a single atom locant are joined into a numbered atom locant
     * - a sequence of two locant lists will have a dash between them
     * - a trailing ion numbering gets an "ion" ending
     */
    static ArrayList<Token> fix(ArrayList<Token> l)
    {
        // The two previous tokens are tracked so a number, a separator and an atom locant can be
        // recognised as one numbered locant.
        Token lastlast = null;
        Token last = null;
        for (int i = 0; i < l.size(); i++)
        {
            Token cur = l.get(i);
            if (cur instanceof BracketToken)
            {
                BracketToken bt = ((BracketToken) cur);
                // Bracket contents are fixed recursively in place before this level is examined.
                fix(bt.inside);
            }
            if ("[IGNORE]".equals(cur.getValue()))
            {
                // Stepping i back keeps the next token from being skipped after removal, and cur
                // is not processed further nor becomes last.
                l.remove(i--);
                continue;
            }
            if (cur instanceof LocantList)
            {
                if (((LocantList) cur).getType() == LocantList.SIMPLE_LOCANTS && i + 2 < l.size())
                {
                    Token nextSep = l.get(i + 1);
                    Token next = l.get(i + 2);
                    if (!nextSep.is("-") && !nextSep.is(","))
                    {
                        if (nextSep.is(" "))
                        {

                            // Only lists of the same type and the same stereo kind are merged;
                            // otherwise the space becomes a dash.
                            if (next instanceof LocantList && ((LocantList) cur).getType() == ((LocantList) next).getType() && ((LocantList) cur).isStereo() == ((LocantList) next).isStereo())
                            {
                                ((LocantList) cur).tryAddLocant(((LocantList) next));
                                // The later index is removed first so the earlier index still
                                // points at the separator.
                                l.remove(i + 2);
                                l.remove(i + 1);
                                // Stepping back re-examines the merged list, so a third matching
                                // list after another space is merged too.
                                i--;
                                continue;
                            }
                            else
                            {
                                l.set(i + 1, new Separator('-'));
                                continue;
                            }
                        }
                        else if (nextSep instanceof Str)
                        {
                            // Inserting the dash makes the string the token at i + 2 on the next
                            // pass; continue skips the remaining checks and leaves last unchanged.
                            l.add(i + 1, new Separator('-'));
                            continue;
                        }
                    }
                }
            }
            if (cur instanceof BracketToken)
            {

                if (last instanceof LocantList && last.getType() != LocantList.FUSED_LOCANTS)
                {
                    // The dash goes at the bracket's position and i moves on, so i still points at
                    // the bracket.
                    l.add(i++, new Separator('-'));
                }
            }
            if ("[ANNULENE]".equals(cur.getValue()))
            {
                // Only the token exactly four places back is checked, so "benz" further away is
                // left unchanged.
                if (i >= 4 && l.get(i - 4).getName().equals("benz"))
                {
                    l.set(i - 4, StructureToken.create("benzo", StructureLexer.getDict().get("benzo")));
                }
            }
            if (isNumberedAtomLocant(lastlast, last, cur))
            {
                // Example: "2", a separator and an atom locant become one locant with index 2, and
                // the two leading tokens are removed.
                int parentNum = ((LocantList) lastlast).getLocant(0).getValue();
                ((AtomLocant) ((LocantList) cur).getLocant(0)).setLocantIndex(parentNum);
                l.remove(lastlast);
                l.remove(last);
                // Two tokens before cur were removed, so i drops by two to keep pointing at cur.
                i -= 2;
            }
            if ((cur instanceof LocantList) && (last instanceof LocantList))
            {
                LocantList ll = (LocantList) cur;
                if (ll.hasLocant())
                {
                    if (ll.getLocant(0) instanceof StereoNumber)
                    {
                        l.remove(i);
                        // A stereo list is moved in front of the preceding list; the dash then
                        // goes at i, between the two lists.
                        l.add(i - 1, ll);
                    }
                }
                l.add(i, new Separator('-'));
                i++;
            }
            lastlast = last;
            last = cur;
        }
        // Ion numbering is only checked on the final token of this level, after all other fixes.
        Token lastInList = l.isEmpty() ? null : l.get(l.size() - 1);
        if (l.size() > 1 && isIonNumbering(lastInList))
        {
            l.add(new Separator(' '));
            String token = "ion";
            l.add(new EndingToken(token, "[ION]"));
        }
        return l;
    }

    private static boolean isNumberedAtomLocant(Token lastlast, Token last, Token cur)
    {
        boolean startsWithNumber = lastlast instanceof LocantList && last instanceof Separator && cur instanceof LocantList;
        if (!startsWithNumber)
        {
            return false;
        }
        // Only a single simple locant qualifies as the leading number.
        if (((LocantList) lastlast).size() != 1 || lastlast.getType() != LocantList.SIMPLE_LOCANTS) //numbers should have only 1 locant
        {
            return false;
        }
        if (((LocantList) lastlast).getLocant(0).getParent() != 0) //not from alkyl chain
        {
            return false;
        }
        if (((LocantList) lastlast).getLocant(0) instanceof StereoNumber) //not a stereo number
        {
            return false;
        }
        if (last.getType() != Separator.DASH) //invalidSeparator
        {
            return false;
        }
        // The trailing part must be one atom locant.
        if (((LocantList) cur).size() != 1 || cur.getType() != LocantList.ATOM_LOCANT) //numbers should have only 1 locant
        {
            return false;
        }


        return true;
    }

    /**
     * Returns false if the list is empty or if the name of the last token followed by "a"
     * is a multiplier entry (its dictionary value ends with "*"), true otherwise.
     */
    static boolean canBeValidName(ArrayList<Token> tokens, boolean strict) throws NamePrefixException
    {
        // An empty token list is never a valid name.
        if (tokens.isEmpty())
        {
            return false;
        }
        Token lastToken = tokens.get(tokens.size() - 1);
        boolean valid = false;
        String last = lastToken.getName();

        String op = "a";
        String checkToken = last + op;
        // When last + "a" is a multiplier entry, the name ends on an incomplete multiplier.
        String checkVal = StructureLexer.getDict().get(checkToken);
        if (checkVal != null && checkVal.endsWith("*"))
        {
            valid = false;
        }
        else
        {
            valid = true;
        }
        return valid;
    }

    private static boolean isIonNumbering(Token lastInList)
    {
        LocantList checkLL = null;
        if (lastInList instanceof LocantList)
        {
            checkLL = (LocantList) lastInList;
        }

        if (lastInList instanceof BracketToken)
        {
            BracketToken bt = (BracketToken) lastInList;
            checkLL = bt.toNumbering();
        }
        return checkLL != null && checkLL.getType() == LocantList.ION_NUMBERING;
    }
}
