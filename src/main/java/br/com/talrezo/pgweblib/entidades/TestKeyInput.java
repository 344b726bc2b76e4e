/*
 * Collects settings for a pinpad key test: a bitmask of key types, a receipt configuration number
 * and, per key type, a map of key indexes. The bitmask starts with all four KeyType bits set
 * (1+2+8+16 = 27), and each map row starts as 27 '0' characters. The ignore methods clear a bit or
 * mark an index with a tab, returning this so calls chain.
 */
package br.com.talrezo.pgweblib.entidades;

import java.util.Arrays;

@Deprecated
public class TestKeyInput {
    
    private static final int DEFAULT_RCPT_CONFIG = 0;

    public static final int MAX_KEY_INDEX = 26;
    
    private int testKeyType = testKeySum();
    
    /**
     * Field initializers run before the constructor body, so this is 0 when the configure calls
     * add to it; passing false for both gives 1 + 2 = 3.
     */
    private int receiptConfig = DEFAULT_RCPT_CONFIG;

    private char[][] keymap = keymapCreator();
    
    public static enum KeyType {
        DUKPT_PIN_3DES (0, 0x00000001),
        MK_PIN_3DES    (1, 0x00000002),
        DUKPT_DATA_3DES(2, 0x00000008),
        MK_DATA_3DES   (3, 0x00000010);
        
        private final int value;
        private final int index;
        
        private KeyType(int index, int value) {
            this.index = index;
            this.value = value;
        }
        
    }
    
    /**
     * Cria instancia TestKeyInput de Soma de testes 0x1B
     * 
     */
    public TestKeyInput(boolean printAcquiredName, boolean printAcquiredHeader) {
        configurePrintAcquirerName(printAcquiredName);
        configurePrintHeader(printAcquiredHeader);
    }
    
    /**
     * This checks the flag bit itself. For example, after ignoring
     * MK_DATA_3DES (27 - 16 = 11), a second ignore of it throws because bit 16 is clear.
     */
    private void checkIfKeyTypeIsValid(KeyType keyType) {
        if((testKeyType & keyType.value) == 0) {
            throw new IllegalArgumentException(
                String.format("Chamada invalida a esta função! [%d,%d]",keyType.value, testKeyType)
            );
        }
    }
    
    private void checkIfKeyIndexIsValid(int keyIndex) {
        if(keyIndex < 1 || keyIndex > MAX_KEY_INDEX) {
            throw new IllegalArgumentException(
                String.format("Indice de chave invalido! [%d,%d]",keyIndex, MAX_KEY_INDEX)
            );
        }
    }
    
    public TestKeyInput ignoreKeyTestByType(KeyType keyType) {
        checkIfKeyTypeIsValid(keyType);
        // Subtracting clears just this bit only because the check above proved it set; otherwise
        // it would borrow from other bits.
        testKeyType -= keyType.value;
        return this;
    }
    
    public TestKeyInput ignoreKeyTestByIndex(KeyType keyType, int keyIndex) {
        checkIfKeyIndexIsValid(keyIndex);
        // The row is the KeyType's index (0 to 3) and the column is the key index; marking the
        // same index twice just writes the tab again.
        keymap[keyType.index][keyIndex] = '\t';
        return this;
    }
    
    private void configurePrintAcquirerName(boolean print) {
        if(!print) receiptConfig += 1;
    }
    
    private void configurePrintHeader(boolean print) {
        if(!print) receiptConfig += 2;
    }
    
    public int getTestKeyType() {
        return testKeyType;
    }
    
    public String getKeyMap(KeyType keyType) {
        return new String(keymap[keyType.index]);
    }

    public int getReceiptConfig() {
        return receiptConfig;
    }
    
    private static int testKeySum() {
        KeyType[] keyTypes = KeyType.values();
        int sum = 0;
        for(KeyType keyType : keyTypes) {
            sum += keyType.value;
        }
        return sum;
    }

    private static char[][] keymapCreator() {
        KeyType[] keyTypes = KeyType.values();
        // One extra column lets key indexes 1 to 26 address columns directly; column 0 is never
        // written, so getKeyMap always starts with '0'.
        char[][] result = new char[keyTypes.length][MAX_KEY_INDEX+1];
        for(int i = 0; i < keyTypes.length; i++) {
            Arrays.fill(result[i],'0');
        }
        return result;
    }
    
    
}
