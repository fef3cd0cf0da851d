/*
 * Checks that Dir96 parses one listing line: a file line, even with a trailing CRLF, gives
 * name.ext and size; a <DIR> line is a directory; a non-numeric first or last field, or too few
 * fields, is rejected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

//---// Dir96 の解析のテスト
public class Dir96Test {
	//---// ファイル行、ディレクトリ行、数字の誤り、短い行
	@Test
	public void parse() {
		Dir96 file = new Dir96("3,A001,MEA,26/12/11,02:37:37,123\r\n");
		assertTrue(file.isOk());
		assertFalse(file.isDir());
		assertEquals(123, file.getSize());
		assertEquals("A001.MEA", file.getName());
		// Files show three spaces before the size, and directories two before <DIR>.
		assertEquals("A001.MEA   123byte", file.getString());
		Dir96 dir = new Dir96("2,SUB,<DIR>,26/12/11,02:37:37");
		assertTrue(dir.isOk());
		assertTrue(dir.isDir());
		assertEquals("SUB", dir.getName());
		assertEquals("SUB  <DIR>", dir.getString());
		assertFalse(new Dir96("x,A001,MEA,26/12/11,02:37:37,123").isOk());
		assertFalse(new Dir96("1,A001,MEA,26/12/11,02:37:37,1x").isOk());
		assertFalse(new Dir96("1,A001,MEA,26/12/11").isOk());
	}
}
