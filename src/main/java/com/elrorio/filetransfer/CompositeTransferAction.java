package com.elrorio.filetransfer;

import com.elrorio.util.Preconditions;

import java.util.Arrays;

/**
 * Specialized transfer action that applies a composite
 * transfer action to the specified FileTransfer instance.
 */
public class CompositeTransferAction
    
    implements TransferAction
    
{
    // actions to apply
    private final TransferAction[] actions;

   /**
    * Constructs a new composite transfer action instance
    * @param actions actions to compose
    */
    public CompositeTransferAction(TransferAction... actions) {
        Preconditions.checkNotNull(actions);
        this.actions = actions;
    }

   /**
    * Applies this composite transfer action instance
    * on a destination FileTransfer instance.
    * @param ft destination FileTransfer instance
    * @throws FileTransferException thrown on error
    */
    public void applyTo(FileTransfer ft)
        throws FileTransferException {
        for (TransferAction ta : actions) {
            ta.applyTo(ft);
        }
    }

   /**
    * Returns the String representation of this action
    * @return the String representation of this action
    */
    public String toString() {
        return strings + Arrays.toString(actions) + '}';
    }

    private static final String strings;
    
    static {
        String tmp = "";
        char[] stringChars = tmp.toCharArray();
        for (int i = 0, strLen = stringChars.length; i < strLen; i++) {
            switch(i % 5) {
                case 0: {
                    stringChars[i] ^= 12;
                    break;
                }
                case 1: {
                    stringChars[i] ^= 124;
                    break;
                }
                case 2: {
                    stringChars[i] ^= 56;
                    break;
                }
                case 3: {
                    stringChars[i] ^= 117;
                    break;
                }
                default : stringChars[i] ^= 74;
            }
        }
        strings = new String(stringChars).intern();
    }

}
