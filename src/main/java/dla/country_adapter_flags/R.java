package dla.country_adapter_flags;

/**
 * A helper class containing the constants that identify the package's resources.
 */
public final class R
{
	private R() {}

	public static final class drawable
	{
		private drawable() {}

		public static final int adapter__countries__flag__albania = 0x7f080071;
		public static final int adapter__countries__flag__algeria = 0x7f080072;
		public static final int adapter__countries__flag__andorra = 0x7f080073;
		public static final int adapter__countries__flag__argentina = 0x7f080074;
		public static final int adapter__countries__flag__armenia = 0x7f080075;
		public static final int adapter__countries__flag__australia = 0x7f080076;
		public static final int adapter__countries__flag__azerbaijan = 0x7f080077;
		public static final int adapter__countries__flag__bangladesh = 0x7f080078;
		public static final int adapter__countries__flag__bolivia = 0x7f080079;
		public static final int adapter__countries__flag__bosnia_and_herzegovina = 0x7f08007a;
		public static final int adapter__countries__flag__brazil = 0x7f08007b;
		public static final int adapter__countries__flag__burkina_faso = 0x7f08007c;
		public static final int adapter__countries__flag__cameroon = 0x7f08007d;
		public static final int adapter__countries__flag__canada = 0x7f08007e;
		public static final int adapter__countries__flag__chile = 0x7f08007f;
		public static final int adapter__countries__flag__china = 0x7f080080;
		public static final int adapter__countries__flag__colombia = 0x7f080081;
		public static final int adapter__countries__flag__costa_rica = 0x7f080082;
		public static final int adapter__countries__flag__cote_d_ivoire = 0x7f080083;
		public static final int adapter__countries__flag__croatia = 0x7f080084;
		public static final int adapter__countries__flag__denmark = 0x7f080085;
		public static final int adapter__countries__flag__dominican_republic = 0x7f080086;
		public static final int adapter__countries__flag__ecuador = 0x7f080087;
		public static final int adapter__countries__flag__egypt = 0x7f080088;
		public static final int adapter__countries__flag__el_salvador = 0x7f080089;
		public static final int adapter__countries__flag__finland = 0x7f08008a;
		public static final int adapter__countries__flag__france = 0x7f08008b;
		public static final int adapter__countries__flag__gambia = 0x7f08008c;
		public static final int adapter__countries__flag__germany = 0x7f08008d;
		public static final int adapter__countries__flag__ghana = 0x7f08008e;
		public static final int adapter__countries__flag__greece = 0x7f08008f;
		public static final int adapter__countries__flag__guatemala = 0x7f080090;
		public static final int adapter__countries__flag__honduras = 0x7f080091;
		public static final int adapter__countries__flag__hong_kong = 0x7f080092;
		public static final int adapter__countries__flag__india = 0x7f080093;
		public static final int adapter__countries__flag__indonesia = 0x7f080094;
		public static final int adapter__countries__flag__iran = 0x7f080095;
		public static final int adapter__countries__flag__iraq = 0x7f080096;
		public static final int adapter__countries__flag__ireland = 0x7f080097;
		public static final int adapter__countries__flag__israel = 0x7f080098;
		public static final int adapter__countries__flag__italy = 0x7f080099;
		public static final int adapter__countries__flag__jamaica = 0x7f08009a;
		public static final int adapter__countries__flag__japan = 0x7f08009b;
		public static final int adapter__countries__flag__jordan = 0x7f08009c;
		public static final int adapter__countries__flag__kazakhstan = 0x7f08009d;
		public static final int adapter__countries__flag__kenya = 0x7f08009e;
		public static final int adapter__countries__flag__kuwait = 0x7f08009f;
		public static final int adapter__countries__flag__lebanon = 0x7f0800a0;
		public static final int adapter__countries__flag__lithuania = 0x7f0800a1;
		public static final int adapter__countries__flag__macedonia = 0x7f0800a2;
		public static final int adapter__countries__flag__madagascar = 0x7f0800a3;
		public static final int adapter__countries__flag__malawi = 0x7f0800a4;
		public static final int adapter__countries__flag__malaysia = 0x7f0800a5;
		public static final int adapter__countries__flag__mali = 0x7f0800a6;
		public static final int adapter__countries__flag__malta = 0x7f0800a7;
		public static final int adapter__countries__flag__mauritius = 0x7f0800a8;
		public static final int adapter__countries__flag__mexico = 0x7f0800a9;
		public static final int adapter__countries__flag__moldova = 0x7f0800aa;
		public static final int adapter__countries__flag__mozambique = 0x7f0800ab;
		public static final int adapter__countries__flag__nepal = 0x7f0800ac;
		public static final int adapter__countries__flag__netherlands = 0x7f0800ad;
		public static final int adapter__countries__flag__new_zealand = 0x7f0800ae;
		public static final int adapter__countries__flag__nicaragua = 0x7f0800af;
		public static final int adapter__countries__flag__nigeria = 0x7f0800b0;
		public static final int adapter__countries__flag__norway = 0x7f0800b1;
		public static final int adapter__countries__flag__pakistan = 0x7f0800b2;
		public static final int adapter__countries__flag__palestine = 0x7f0800b3;
		public static final int adapter__countries__flag__panama = 0x7f0800b4;
		public static final int adapter__countries__flag__paraguay = 0x7f0800b5;
		public static final int adapter__countries__flag__peru = 0x7f0800b6;
		public static final int adapter__countries__flag__poland = 0x7f0800b7;
		public static final int adapter__countries__flag__portugal = 0x7f0800b8;
		public static final int adapter__countries__flag__puerto_rico = 0x7f0800b9;
		public static final int adapter__countries__flag__qatar = 0x7f0800ba;
		public static final int adapter__countries__flag__romania = 0x7f0800bb;
		public static final int adapter__countries__flag__russia = 0x7f0800bc;
		public static final int adapter__countries__flag__saudi_arabia = 0x7f0800bd;
		public static final int adapter__countries__flag__slovakia = 0x7f0800be;
		public static final int adapter__countries__flag__slovenia = 0x7f0800bf;
		public static final int adapter__countries__flag__south_africa = 0x7f0800c0;
		public static final int adapter__countries__flag__south_korea = 0x7f0800c1;
		public static final int adapter__countries__flag__spain = 0x7f0800c2;
		public static final int adapter__countries__flag__sweden = 0x7f0800c3;
		public static final int adapter__countries__flag__taiwan = 0x7f0800c4;
		public static final int adapter__countries__flag__tanzania = 0x7f0800c5;
		public static final int adapter__countries__flag__thailand = 0x7f0800c6;
		public static final int adapter__countries__flag__tunisia = 0x7f0800c7;
		public static final int adapter__countries__flag__turkey = 0x7f0800c8;
		public static final int adapter__countries__flag__uganda = 0x7f0800c9;
		public static final int adapter__countries__flag__ukraine = 0x7f0800ca;
		public static final int adapter__countries__flag__united_arab_emirates = 0x7f0800cb;
		public static final int adapter__countries__flag__united_kingdom = 0x7f0800cc;
		public static final int adapter__countries__flag__united_states = 0x7f0800cd;
		public static final int adapter__countries__flag__uruguay = 0x7f0800ce;
		public static final int adapter__countries__flag__venezuela = 0x7f0800cf;
		public static final int adapter__countries__flag__zambia = 0x7f0800d0;
	}
}
