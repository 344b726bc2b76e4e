/*
 * Maps a string character by character: ASCII letters move 13 places and keep their case, digits
 * move 5, and every other character passes unchanged. Because both shifts are half their range,
 * applying obtemDado twice gives back the input, e.g. "a3" becomes "n8" and back.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia;

class ROT {
    public static String obtemDado(String mensagem){
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < mensagem.length(); i++) {
            stringBuilder.append(rotaciona(mensagem.charAt(i)));
        }
        return stringBuilder.toString();
    }

    private static char rotaciona(char x){
        if (x == ' ')
            return ' ';
        else
        {
            // Each branch covers exactly half of its range, so the shift stays inside it: 'm' + 13
            // is 'z' and 'n' - 13 is 'a'.
            if ((x >= 'a' && x <= 'm') || (x >= 'A' && x <= 'M'))
            {
                x = (char)(x + 13);
            }
            else if ((x >= 'n' && x <= 'z') || (x >= 'N' && x <= 'Z'))
            {
                x = (char) (x - 13);
            }
            else if (x >= '0' && x <= '4')
            {
                x = (char) (x + 5);
            }
            else if(x >= '5' && x <= '9')
            {
                x = (char) (x - 5);
            }
        }
        return x;
    }
}
